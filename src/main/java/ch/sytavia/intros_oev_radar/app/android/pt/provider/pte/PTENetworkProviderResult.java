/*
 * Describes an XML stop-finder response as nested classes mapped with TikXml annotations, with
 * Lombok generating accessors and equality. The nesting runs from itdRequest to
 * itdStopFinderRequest to itdOdv to itdOdvName, which holds the list of odvNameElem stations. Only
 * PTEStation turns its data into an app Station.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.provider.pte;

import ch.sytavia.intros_oev_radar.app.android.pt.dto.Point;
import ch.sytavia.intros_oev_radar.app.android.pt.dto.Station;

import com.tickaroo.tikxml.annotation.Attribute;
import com.tickaroo.tikxml.annotation.Element;
import com.tickaroo.tikxml.annotation.TextContent;
import com.tickaroo.tikxml.annotation.Xml;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * PTE Network Provider result classes.
 * Used to map PTE responses to an object structure.
 */
public abstract class PTENetworkProviderResult {

    /**
     * Private so that only the nested classes can extend this base.
     */
    private PTENetworkProviderResult() { }

    /**
     * callSuper is false, as the base class has no fields, so equality rests only on each
     * subclass's own fields.
     */
    @Data
    @EqualsAndHashCode(callSuper = false)
    @Xml(name = "odvNameElem")
    public static final class PTEStation extends PTENetworkProviderResult {
        /**
         * The x attribute is the longitude and y the latitude, both kept as raw strings until
         * toStation parses them.
         */
        @Attribute(name = "x")
        private String longitude;
        @Attribute(name = "y")
        private String latitude;
        @Attribute(name = "id")
        private String stationId;
        @TextContent
        private String stationName;

        public Station toStation() {
            // Point takes latitude first; a missing attribute makes parseDouble throw
            // NullPointerException, and non-numeric text makes it throw NumberFormatException.
            final Point coords = new Point(Double.parseDouble(latitude), Double.parseDouble(longitude));

            return new Station(stationId, stationName, coords);
        }
    }

    @Data
    @EqualsAndHashCode(callSuper = false)
    @Xml(name = "itdOdvName")
    public static final class PTEStationResult extends PTENetworkProviderResult {
        @Element
        private List<PTEStation> stations;
    }

    @Data
    @EqualsAndHashCode(callSuper = false)
    @Xml(name = "itdOdv")
    public static final class PTEResult extends PTENetworkProviderResult {
        @Element
        private PTEStationResult stationResult;
    }

    @Data
    @EqualsAndHashCode(callSuper = false)
    @Xml(name = "itdStopFinderRequest")
    public static final class PTEStopFinderRequest extends PTENetworkProviderResult {
        @Element
        private PTEResult result;
    }

    @Data
    @EqualsAndHashCode(callSuper = false)
    @Xml(name = "itdRequest")
    public static final class PTERequest extends PTENetworkProviderResult {
        @Element(name = "itdStopFinderRequest")
        private PTEStopFinderRequest stopFinderRequest;
    }
}
