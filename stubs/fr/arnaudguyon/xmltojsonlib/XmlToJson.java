/*
 * Stand-in for arnaudguyon's xmltojsonlib XmlToJson: not the real library. A small XML-to-JSON
 * converter over the JDK's SAX parser. The root element becomes the only key of the result. An
 * element with neither attributes nor child elements becomes its text (a string, trimmed); any
 * other element becomes an object whose keys are its attributes (string values) and its child
 * elements, with its non-blank text under "content". A child name that repeats becomes a JSONArray
 * of the values, in document order. Text stays text: "false" and "1000 ms" are strings.
 */
package fr.arnaudguyon.xmltojsonlib;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class XmlToJson {
  private final JSONObject json;

  private XmlToJson(JSONObject json) {
    this.json = json;
  }

  /** The converted document, or null when the XML could not be parsed. */
  public JSONObject toJson() {
    return json;
  }

  @Override
  public String toString() {
    return json == null ? null : json.toString();
  }

  /**
   * Only the XML string is taken here; the real builder also accepts a stream and options such as
   * forced lists and typed paths.
   */
  public static class Builder {
    private final String xml;

    public Builder(String xml) {
      this.xml = xml;
    }

    public XmlToJson build() {
      try {
        return new XmlToJson(convert(xml));
      } catch (Exception e) {
        return new XmlToJson(null);
      }
    }
  }

  /** One element while it is parsed. */
  private static final class Node {
    final String name;
    final Map<String, String> attributes = new LinkedHashMap<>();
    final Map<String, List<Object>> children = new LinkedHashMap<>();
    final StringBuilder text = new StringBuilder();

    Node(String name) {
      this.name = name;
    }

    Object toValue() throws JSONException {
      String content = text.toString().trim();
      if (attributes.isEmpty() && children.isEmpty()) {
        return content;
      }
      JSONObject object = new JSONObject();
      for (Map.Entry<String, String> attribute : attributes.entrySet()) {
        object.put(attribute.getKey(), attribute.getValue());
      }
      for (Map.Entry<String, List<Object>> child : children.entrySet()) {
        List<Object> values = child.getValue();
        if (values.size() == 1) {
          object.put(child.getKey(), values.get(0));
        } else {
          JSONArray array = new JSONArray();
          for (Object value : values) {
            array.put(value);
          }
          object.put(child.getKey(), array);
        }
      }
      if (!content.isEmpty()) {
        object.put("content", content);
      }
      return object;
    }
  }

  private static JSONObject convert(String xml) throws Exception {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(false);
    try {
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    } catch (Exception ignored) {
      // A parser without this feature reads the document as it is.
    }
    SAXParser parser = factory.newSAXParser();
    JSONObject result = new JSONObject();
    Deque<Node> open = new ArrayDeque<>();
    parser.parse(
        new InputSource(new StringReader(xml)),
        new DefaultHandler() {
          @Override
          public void startElement(
              String uri, String localName, String qName, Attributes attributes) {
            Node node = new Node(qName.isEmpty() ? localName : qName);
            for (int i = 0; i < attributes.getLength(); i++) {
              String name = attributes.getQName(i);
              node.attributes.put(name.isEmpty() ? attributes.getLocalName(i) : name,
                  attributes.getValue(i));
            }
            open.push(node);
          }

          @Override
          public void characters(char[] ch, int start, int length) {
            if (!open.isEmpty()) {
              open.peek().text.append(ch, start, length);
            }
          }

          @Override
          public void endElement(String uri, String localName, String qName) {
            Node node = open.pop();
            try {
              Object value = node.toValue();
              if (open.isEmpty()) {
                result.put(node.name, value);
              } else {
                open.peek().children.computeIfAbsent(node.name, k -> new ArrayList<>()).add(value);
              }
            } catch (JSONException e) {
              throw new IllegalStateException(e);
            }
          }
        });
    return result;
  }
}
