package ch.sytavia.intros_oev_radar.app.android.pt.timetable;

import android.content.res.XmlResourceParser;

import ch.sytavia.intros_oev_radar.app.android.R;
import ch.sytavia.intros_oev_radar.app.android.pt.PTHelper;
import ch.sytavia.intros_oev_radar.app.android.pt.provider.AbstractNetworkProvider;
import ch.sytavia.intros_oev_radar.app.android.util.ApplicationInstance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for 'app/res/xml/public_transport_timetables.xml'.
 *
 */
public class TimetableXmlParser {

    /**
     * A null namespace makes require() match the tag name in any namespace.
     */
    private static final String ns = null;

    /**
     * Reads the file 'app/res/xml/public_transport_timetables.xml' from the res resource.
     * @return List of all avaliable public transport networks from the res resource.
     * @throws XmlPullParserException Exception
     * @throws IOException Exception
     */
    public List<Timetable> parseTimetablesFromResources() throws XmlPullParserException, IOException {
        List<Timetable> timetables = new ArrayList<>();

        // Create parser
        try (XmlResourceParser parser = ApplicationInstance.getContext().getResources().getXml(R.xml.public_transport_timetables)) {
            // Parse all entries
            while (parser.next() != XmlPullParser.END_TAG) {
                // Only start tags are handled; text, end tags of nested elements and other events
                // are skipped.
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;

                // Starts by looking for the timetable tag
                String name = parser.getName();
                // Start tags other than "timetable" at this level are skipped without descending
                // into them.
                if (name.equals("timetable"))
                    timetables.add(readTimetable(parser));
            }
        }

        return timetables;
    }

    private Timetable readTimetable(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Requires start tag
        parser.require(XmlPullParser.START_TAG, ns, "timetable");

        // Create basic timetable
        AbstractNetworkProvider networkProvider = AbstractNetworkProvider.newInstance(AbstractNetworkProvider.NetworkId.valueOf(parser.getAttributeValue(2)));
        // A provider that cannot be built aborts the whole parse rather than adding a timetable
        // without one.
        if (networkProvider == null)
            throw new IOException();
        // Attributes are read by position, so the XML must list them in the order isBeta, country,
        // provider id; valueOf throws for an unknown country or network id.
        PTHelper.Country country = PTHelper.Country.valueOf(parser.getAttributeValue(1));
        // Any value other than "true" (case ignored), including a missing attribute, gives false.
        boolean isBeta = Boolean.parseBoolean(parser.getAttributeValue(0));

        // Create empty list for operators
        List<Operator> operators = new ArrayList<>();

        // Read all operators from timetable
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String name = parser.getName();
            // Starts by looking for the operator tag
            if (name.equals("operator")) {
                // readOperator leaves the parser on the operator's end tag, so the outer loop
                // continues with the next sibling.
                operators.add(readOperator(parser));
            }
        }

        return new Timetable(networkProvider, operators, country, isBeta);
    }

    private Operator readOperator(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Requires start tag
        parser.require(XmlPullParser.START_TAG, ns, "operator");

        // Create basic operator
        String operatorCode = parser.getAttributeValue(0);

        // Add all contained operator line numbers
        List<String> lineNumbers = new ArrayList<>();

        // Only adding all lines in this if statement. If list is empty, all lines are supported.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String name = parser.getName();

            if (name.equals("line"))
                lineNumbers.add(readText(parser));
        }

        return new Operator(operatorCode, lineNumbers);
    }

    // For the line tags, extracts their text values.
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";

        // An empty line tag gives no TEXT event, so "" is returned and the parser already sits on
        // the end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // Moves past the text to the line's end tag so the caller's loop does not stop early
            // on it.
            parser.nextTag();
        }

        return result;
    }

}
