/*
 * Reads and writes one odvNameElem element for PTEStation with TikXml's streaming reader and
 * writer. Reading first consumes all attributes through a name-to-binder map, then loops over the
 * child content, collecting text into the station name. Writing emits the same three attributes
 * and the text. The config's exceptionOnUnreadXml flag decides whether unmapped attributes or
 * child elements abort parsing or are skipped.
 */
package ch.sytavia.intros_oev_radar.app.android.pt.provider.pte;

import com.tickaroo.tikxml.TikXmlConfig;
import com.tickaroo.tikxml.XmlReader;
import com.tickaroo.tikxml.XmlWriter;
import com.tickaroo.tikxml.typeadapter.AttributeBinder;
import com.tickaroo.tikxml.typeadapter.TypeAdapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

// This class is generated. Do not modify this class!!!
public class PTEStation$$TypeAdapter implements TypeAdapter<PTENetworkProviderResult.PTEStation> {


  /**
   * Maps the attribute names x, y and id to binders that call the matching setter; filled once in
   * the constructor and only read afterwards.
   */
  private Map<String, AttributeBinder<PTENetworkProviderResult.PTEStation>> attributeBinders;

  public PTEStation$$TypeAdapter() {
    attributeBinders = new HashMap<>();
    attributeBinders.put("x", new AttributeBinder<PTENetworkProviderResult.PTEStation>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PTENetworkProviderResult.PTEStation value) throws IOException {
        value.setLongitude(reader.nextAttributeValue());
      }
    });
    attributeBinders.put("y", new AttributeBinder<PTENetworkProviderResult.PTEStation>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PTENetworkProviderResult.PTEStation value) throws IOException {
        value.setLatitude(reader.nextAttributeValue());
      }
    });
    attributeBinders.put("id", new AttributeBinder<PTENetworkProviderResult.PTEStation>() {
      @Override
      public void fromXml(XmlReader reader, TikXmlConfig config, PTENetworkProviderResult.PTEStation value) throws IOException {
        value.setStationId(reader.nextAttributeValue());
      }
    });
  }

  @Override
  public PTENetworkProviderResult.PTEStation fromXml(XmlReader reader, TikXmlConfig config) throws IOException {
    PTENetworkProviderResult.PTEStation value = new PTENetworkProviderResult.PTEStation();
    StringBuilder valueList$stationName = new StringBuilder();
    // Attributes must be consumed before any child content, so this loop runs first; an unknown
    // attribute throws when exceptionOnUnreadXml is set, except names starting with xmlns, which
    // are always skipped.
    while (reader.hasAttribute()) {
      String attributeName = reader.nextAttributeName();
      {
        AttributeBinder<PTENetworkProviderResult.PTEStation> attributeConverter = attributeBinders.get(attributeName);
        if (attributeConverter != null) {
          attributeConverter.fromXml(reader, config, value);
        } else {
          if (config.exceptionOnUnreadXml() && !attributeName.startsWith("xmlns")) {
            throw new IOException("Could not map the xml attribute with the name '" + attributeName + "' at path " + reader.getPath() + " to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
          } else {
            reader.skipAttributeValue();
          }
        }
      }
    }
    // Text chunks are appended in order, so text interrupted by a skipped child element is joined
    // into one name; no child element is mapped, so each one either throws or is skipped whole.
    while (true) {
      if (reader.hasElement()) {
        reader.beginElement();
        {
          String elementName = reader.nextElementName();
          if (config.exceptionOnUnreadXml()) {
            throw new IOException("Could not map the xml element with the tag name <" + elementName + "> at path '" + reader.getPath() + "' to java class. Have you annotated such a field in your java class to map this xml attribute? Otherwise you can turn this error message off with TikXml.Builder().exceptionOnUnreadXml(false).build().");
          } else {
            reader.skipRemainingElement();
          }
        }
      } else if (reader.hasTextContent()) {
        String elementTextContent = reader.nextTextContent();
        valueList$stationName.append(elementTextContent);
      } else {
        break;
      }
    }
    // Set even when no text was read, so a parsed station's name is an empty string rather than
    // null.
    value.setStationName(valueList$stationName.toString());

    return value;
  }

  @Override
  public void toXml(XmlWriter writer, TikXmlConfig config, PTENetworkProviderResult.PTEStation value, String overridingXmlElementTagName) throws IOException {
    if (value != null) {
      if (overridingXmlElementTagName == null) {
        writer.beginElement("odvNameElem");
      } else {
        writer.beginElement(overridingXmlElementTagName);
      }

        if (value.getLongitude() != null) {
          writer.attribute("x", value.getLongitude());
        }
        if (value.getLatitude() != null) {
          writer.attribute("y", value.getLatitude());
        }
        if (value.getStationId() != null) {
          writer.attribute("id", value.getStationId());
        }
      if (value.getStationName() != null) {
        writer.textContent(value.getStationName());
      }

      writer.endElement();
    }
  }
}
