// Stand-in for de.schildbach.pte.dto.Product of public-transport-enabler (not served here).
package de.schildbach.pte.dto;

import javax.annotation.Nullable;

/**
 * Kind of vehicle, each with a one-character code.
 */
public enum Product {
    HIGH_SPEED_TRAIN('I'),
    REGIONAL_TRAIN('R'),
    SUBURBAN_TRAIN('S'),
    SUBWAY('U'),
    TRAM('T'),
    BUS('B'),
    FERRY('F'),
    CABLECAR('C'),
    ON_DEMAND('P');

    public final char code;

    Product(final char code) {
        this.code = code;
    }

    @Nullable
    public static Product fromCode(final char code) {
        for (final Product product : values()) {
            if (product.code == code) {
                return product;
            }
        }
        return null;
    }
}
