// Stand-in for de.schildbach.pte.dto.Line of public-transport-enabler (not served here).
package de.schildbach.pte.dto;

import java.io.Serializable;

import javax.annotation.Nullable;

public final class Line implements Serializable {
    @Nullable
    public final String id;
    @Nullable
    public final String network;
    @Nullable
    public final Product product;
    @Nullable
    public final String label;

    public Line(@Nullable final String id, @Nullable final String network, @Nullable final Product product,
            @Nullable final String label) {
        this.id = id;
        this.network = network;
        this.product = product;
        this.label = label;
    }

    /**
     * The product's code, '?' for a line without product.
     */
    public char productCode() {
        return product != null ? product.code : '?';
    }
}
