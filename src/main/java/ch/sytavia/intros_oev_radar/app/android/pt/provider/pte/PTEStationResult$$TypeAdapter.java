/*
 * Maps a PTEStationResult to and from XML with TikXml. Reading gathers each odvNameElem child into
 * the stations list through the PTEStation adapter, and writing emits every station back under
 * that same tag inside one enclosing element. Attributes, other child elements and text content
 * are skipped, or cause an IOException when the config's exceptionOnUnreadXml is on.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.provider.pte;

import com.tickaroo.tikxml.TikXmlConfig;
import com.tickaroo.tikxml.XmlReader;
import com.tickaroo.tikxml.XmlWriter;
import com.tickaroo.tikxml.typeadapter.ChildElementBinder;
import com.tickaroo.tikxml.typeadapter.TypeAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PTEStationResult$$TypeAdapter implements TypeAdapter<PTENetworkProviderResult.PTEStationResult> {

  /**
   * Keyed by child tag name; fromXml looks up each child element here, and tags without an entry
   * count as unread XML.
   */
  private Map<String, ChildElementBinder<PTENetworkProviderResult.PTEStationResult>> childElementBinders = new HashMap<>();

  {
    childElementBinders.put("odvNameElem", new ChildElementBinder<PTENetworkProviderResult.PTEStationResult>() {
      @Override 
      public void fromXml(XmlReader reader, TikXmlConfig config, PTENetworkProviderResult.PTEStationResult value) throws IOException {
        // The list is created only when the first odvNameElem arrives, so a result with no such
        // child keeps a null stations list.
        if (value.getStations() == null) {
          value.setStations(new ArrayList<>());
        }
        // The station adapter reads only the child's contents; the caller closes the element
        // afterwards.
        value.getStations().add(config.getTypeAdapter(PTENetworkProviderResult.PTEStation.class).fromXml(reader, config));
      }
    });
  }

  @Override 
  public PTENetworkProviderResult.PTEStationResult fromXml(XmlReader reader, TikXmlConfig config) throws IOException {
    PTENetworkProviderResult.PTEStationResult value = new PTENetworkProviderResult.PTEStationResult();
    // Attributes must be consumed before child elements can be read; names starting with xmlns
    // never throw.
    while(reader.hasAttribute()) {
      String attributeName = reader.nextAttributeName();
      if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
        throw new IOException("Could not map the xml attribute with the name '" + attributeName + "' at path " + reader.getPath() + " to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
      }
      reader.skipAttributeValue();
    }
    // Loops until neither a child element nor text content remains, then returns the filled value.
    while(true) {
      if (reader.hasElement()) {
        reader.beginElement();
        String elementTagName = reader.nextElementName();
        ChildElementBinder<PTENetworkProviderResult.PTEStationResult> childElementBinder = childElementBinders.get(elementTagName);
        if (childElementBinder != null) {
          childElementBinder.fromXml(reader, config, value);
          // Closes the child element opened at the top of this iteration.
          reader.endElement();
          continue;
        }
        if (config.exceptionOnUnreadXml()) {
          throw new IOException("Could not map the xml element with the tag name <" + elementTagName + "> at path '" + reader.getPath() + "' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
        }
        // Unlike a mapped child, no endElement call follows the skip.
        reader.skipRemainingElement();
        continue;
      }
      if (reader.hasTextContent()) {
        if (config.exceptionOnUnreadXml()) {
          throw new IOException("Could not map the xml element's text content at path '" + reader.getPath() + " to java class. Have you annotated such a field in your java class to map the xml element's text content? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
        }
        reader.skipTextContent();
        continue;
      }
      return value;
    }
  }

  @Override 
  public void toXml(XmlWriter writer, TikXmlConfig config, PTENetworkProviderResult.PTEStationResult value,
      String overridingXmlElementTagName) throws IOException {
    // A null value writes nothing at all, not even an empty element.
    if (value != null) {
      if (overridingXmlElementTagName == null) {
        // Reading never checks the enclosing tag name, so an overridden name still reads back.
        writer.beginElement("itdOdvName");
      } else {
        writer.beginElement(overridingXmlElementTagName);
      }
      if (value.getStations()!=null) {
        List<PTENetworkProviderResult.PTEStation> stations = value.getStations();
        int stationsLen = stations.size();
        for (int idx=0;  idx<stationsLen; idx++) {
          final PTENetworkProviderResult.PTEStation stationsValue = stations.get(idx);
          // The tag matches the binder key used in reading, so the written stations read back into
          // the list; a null list yields an empty element.
          config.getTypeAdapter(PTENetworkProviderResult.PTEStation.class).toXml(writer, config, stationsValue, "odvNameElem");
        }
      }
      writer.endElement();
    }
  }
}
