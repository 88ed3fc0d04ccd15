/*
 * Turns a dictionary text into nested Java values and writes a map back as an XML property list.
 * parse trims the text and then picks JSON or XML by its first character. The XML path finds the
 * top dict and hands it to readValue, which walks the elements recursively. write builds the whole
 * document in a StringBuilder through writeValue and then writes it to the file. readFile and
 * parse share the same reading path. Every kind of read error reaches the caller as a
 * JsonException.
 */
package app.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.Files;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads and writes dictionaries as XML property lists (view definitions, credentials.plist).
 * A text that does not start with '<' is read as JSON.
 * Values read: dict = Map, array = List, string = String, integer = Integer or Long, real = Double,
 * true/false = Boolean, date = Date, data = byte[]. Written: Map as dict, any other value as string.
 */
public class JsonUtil {

    /**
     * The trailing Z is a literal, not a zone pattern, so dateFormat sets UTC to read such dates
     * as UTC times.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    @SuppressWarnings("unchecked")
    public static Map<String, Object> parse(String text) throws JsonException {
        // A null text is turned away here, before trim would throw a NullPointerException.
        if (text == null) {
            throw new JsonException("No text to parse");
        }
        String trimmed = text.trim();
        try {
            // Jackson maps the text onto a Map, so JSON whose top level is not an object fails,
            // and that failure is wrapped below.
            if (!trimmed.startsWith("<")) {
                return new ObjectMapper().readValue(trimmed, Map.class);
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating(false);
            factory.setNamespaceAware(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // The plist DOCTYPE names a DTD on the web: it is never fetched.
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document document = builder.parse(new InputSource(new StringReader(trimmed)));
            Element root = document.getDocumentElement();
            // Both <plist><dict>…</dict></plist> and a bare <dict> root are accepted. firstElement
            // skips the whitespace text between the tags.
            Element top = "plist".equals(root.getTagName()) ? firstElement(root) : root;
            if (top == null || !"dict".equals(top.getTagName())) {
                throw new JsonException("Property list has no top-level dict");
            }
            return (Map<String, Object>) readValue(top);
        } catch (JsonException e) {
            throw e;
        } catch (Exception e) {
            throw new JsonException("Can't parse: " + e.getMessage(), e);
        }
    }

    public static Map<String, Object> readFile(File file) throws JsonException, IOException {
        return parse(Files.asCharSource(file, StandardCharsets.UTF_8).read());
    }

    /**
     * Only Map values become dict. Any other value, Lists and numbers included, is written as a
     * string, so an Integer 5 is read back as the String "5".
     */
    public static void write(Map<?, ?> dict, String path) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
        sb.append("<plist version=\"1.0\">\n");
        writeValue(sb, dict);
        sb.append("</plist>\n");
        // Replaces the whole file at path with the UTF-8 text.
        Files.asCharSink(new File(path), StandardCharsets.UTF_8).write(sb);
    }

    /**
     * Returns the first element child, skipping text and comment nodes, or null if there is none.
     */
    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Object readValue(Element e) throws JsonException {
        String tag = e.getTagName();
        String text = e.getTextContent();
        switch (tag) {
            // A key element sets the pending key and the next element becomes its value. A second
            // key before a value replaces the pending one, and a key at the end with no value is
            // dropped. Duplicate keys keep the last value in the first key's position, since
            // LinkedHashMap keeps insertion order.
            case "dict": {
                Map<String, Object> map = new LinkedHashMap<>();
                String key = null;
                for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n.getNodeType() != Node.ELEMENT_NODE) continue;
                    Element child = (Element) n;
                    if ("key".equals(child.getTagName())) {
                        key = child.getTextContent();
                    } else if (key != null) {
                        map.put(key, readValue(child));
                        key = null;
                    } else {
                        throw new JsonException("Value without key in dict");
                    }
                }
                return map;
            }
            case "array": {
                List<Object> list = new ArrayList<>();
                for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                        list.add(readValue((Element) n));
                    }
                }
                return list;
            }
            case "string":
                return text;
            case "integer": {
                // The number is read as a long and narrowed only when nothing is lost: 42 gives
                // Integer 42, while 3000000000 stays a Long.
                long value = Long.parseLong(text.trim());
                return value == (int) value ? Integer.valueOf((int) value) : Long.valueOf(value);
            }
            case "real":
                return Double.valueOf(text.trim());
            case "true":
                return Boolean.TRUE;
            case "false":
                return Boolean.FALSE;
            case "date":
                try {
                    // A new formatter is made for each date because SimpleDateFormat keeps state
                    // while it parses.
                    return dateFormat().parse(text.trim());
                } catch (java.text.ParseException ex) {
                    throw new JsonException("Bad date: " + text, ex);
                }
            case "data":
                try {
                    // Whitespace is removed first because plist data is often wrapped over several
                    // indented lines.
                    return Base64Codec.decode(text.replaceAll("\\s", ""));
                } catch (IOException ex) {
                    throw new JsonException("Bad data: " + text, ex);
                }
            default:
                // One unknown tag anywhere makes the whole parse fail.
                throw new JsonException("Unknown property list element: " + tag);
        }
    }

    private static void writeValue(StringBuilder sb, Object value) {
        if (value instanceof Map) {
            sb.append("<dict>\n");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Entries with null values are left out, together with their keys.
                if (entry.getValue() == null) continue;
                // Keys and string values go through AppUtils.escapeXml, so characters such as <
                // and & don't break the document.
                sb.append("<key>").append(AppUtils.escapeXml(String.valueOf(entry.getKey()))).append("</key>\n");
                writeValue(sb, entry.getValue());
            }
            sb.append("</dict>\n");
        } else {
            sb.append("<string>").append(AppUtils.escapeXml(String.valueOf(value))).append("</string>\n");
        }
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        // UTC matches the literal Z in DATE_PATTERN.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
