/*
 * Extracts values from XML messages and files. Most methods use a pull parser held in xpp: each
 * call creates a new parser on the given stream as UTF-8, skipToTag advances it to the first event
 * carrying the wanted name, and the caller then reads that element's text or walks its children.
 * Each static helper creates a fresh instance and delegates to parse with a fixed tag name, so
 * results never depend on an earlier call. parseNeuroObjects instead loads a whole file through a
 * DOM parser.
 */
package ru.tallevik.goalmobile2s;

import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlMessageParser {

    /**
     * The current pull parser; every public method that uses it replaces it before skipToTag reads
     * it, so an instance works on one stream at a time.
     */
    private XmlPullParser xpp;

    /**
     * Returns the text of the first comment element; like the other helpers built on parse, it
     * throws if the tag is absent.
     */
    public static String parseMsg(InputStream istream) throws Exception {
        XmlMessageParser parser = new XmlMessageParser();
        String msg = parser.parse(istream, "comment");
        return msg;
    }

    public static String parseCamera(InputStream istream) throws Exception {
        XmlMessageParser parser = new XmlMessageParser();
        String cam = parser.parse(istream, "camera");
        return cam;
    }

    public static String parseMonikerHash(InputStream istream) throws Exception {
        XmlMessageParser parser = new XmlMessageParser();
        String monikerhash = parser.parse(istream, "monikerhash");
        return monikerhash;
    }

    public static String parseTermoRect(InputStream istream) throws Exception {
        XmlMessageParser parser = new XmlMessageParser();
        String rect = parser.parse(istream, "rect");
        return rect;
    }

    public static String parseTermoTemp(InputStream istream) throws Exception {
        XmlMessageParser parser = new XmlMessageParser();
        String temp = parser.parse(istream, "temp");
        return temp;
    }

    public static ZonedDateTime parseStartDateTime(InputStream istream) throws Exception {
        XmlMessageParser parser = new XmlMessageParser();
        String sdate = parser.parse(istream, "first");

        // Expects six dash-separated numbers in year, month, day, hour, minute and second order,
        // where a year field n means 2000 + n. Any other field count, or a non-numeric field,
        // yields null. Out-of-range values such as month 13 instead make ZonedDateTime.of throw.
        String[] items = sdate.split("-");
        if(items.length == 6){
            try {
                int year = Integer.parseInt(items[0]) + 2000;
                int month = Integer.parseInt(items[1]);
                int day = Integer.parseInt(items[2]);
                int hour = Integer.parseInt(items[3]);
                int minute = Integer.parseInt(items[4]);
                int second = Integer.parseInt(items[5]);

                // The time is taken as UTC.
                return ZonedDateTime.of(year, month, day, hour, minute, second, 0, ZoneId.of("UTC"));
            }
            catch (NumberFormatException ex){
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns true when a termo element appears anywhere in the stream; the stream is consumed up
     * to that element or to its end.
     */
    public boolean findTermoTag(InputStream istream) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        xpp = factory.newPullParser();
        xpp.setInput(istream, "UTF-8");
        skipToTag("termo");
        String name = xpp.getName();
        return "termo".equals(name);
    }

    public boolean findWatchdogTag(InputStream istream) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        xpp = factory.newPullParser();
        xpp.setInput(istream, "UTF-8");
        skipToTag("watchdog");
        String name = xpp.getName();
        return "watchdog".equals(name);
    }

    /**
     * -1 stands for an empty element; text that is not an integer throws NumberFormatException.
     */
    public static int parseWatchdogValue(InputStream istream) throws Exception {
        XmlMessageParser parser = new XmlMessageParser();
        String strt = parser.parse(istream, "watchdog");
        int result = -1;
        if(strt != null && !strt.equals(""))
            result = Integer.parseInt(strt);
        return result;
    }

    public ArrayList<Rect> parseMotionRectangles(InputStream istream) throws Exception {

        ArrayList<Rect> result = new ArrayList<>();

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        xpp = factory.newPullParser();
        xpp.setInput(istream, "UTF-8");

        String motion = new String("motion");
        String rect = new String("rect");

        // If no motion element exists, the parser sits at the end of the document and the loop
        // below does not run, giving an empty list.
        skipToTag(motion);
        int eventType = xpp.getEventType();
        // Stops at the closing motion tag, so rect elements after it are ignored. Inside it, every
        // rect with exactly four comma-separated integers becomes a Rect in left, top, right,
        // bottom order, so 10,20,110,220 gives a 100 by 200 box. Other field counts are skipped,
        // and non-numeric fields throw.
        while (eventType != XmlPullParser.END_DOCUMENT){
            if(eventType == XmlPullParser.END_TAG){
                if(motion.equals(xpp.getName()))
                    break;
            }
            else if(eventType == XmlPullParser.START_TAG){
                if(rect.equals(xpp.getName())){
                    // nextText leaves the parser on the rect end tag, so the following next()
                    // continues after this element.
                    String data = xpp.nextText();
                    String[] items = data.split(",");
                    if(items.length == 4) {
                        Rect r = new Rect(Integer.parseInt(items[0]),
                                Integer.parseInt(items[1]),
                                Integer.parseInt(items[2]),
                                Integer.parseInt(items[3]));

                        result.add(r);
                    }
                }
            }

            eventType = xpp.next();
        }


        return result;
    }

    public Rect parseRectangle(InputStream istream) throws Exception {

        // An all-zero Rect is returned when no rect element is found or its text does not split
        // into four fields.
        Rect result = new Rect();

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        xpp = factory.newPullParser();
        xpp.setInput(istream, "UTF-8");

        String rect = new String("rect");

        skipToTag(rect);
        int eventType = xpp.getEventType();
        if(eventType == XmlPullParser.START_TAG){
            if(rect.equals(xpp.getName())) {
                String data = xpp.nextText();
                String[] items = data.split(",");
                if (items.length == 4) {
                    result = new Rect(Integer.parseInt(items[0]),
                            Integer.parseInt(items[1]),
                            Integer.parseInt(items[2]),
                            Integer.parseInt(items[3]));

                }
            }
        }

        return result;
    }


    /**
     * Returns the text of the first element named needTag; nextText needs a start tag with
     * text-only content and throws otherwise, including when the tag is missing and the parser is
     * at the end of the document.
     */
    public String parse(InputStream istream, String needTag) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        xpp = factory.newPullParser();
        xpp.setInput(istream, "UTF-8");

        skipToTag(needTag);

        return xpp.nextText();
    }

    // Advances to the first event whose name matches needTag, or to the end of the document
    private void skipToTag(String needTag) throws Exception {
        int eventType = xpp.getEventType();
        // getName is null for text and document events, so those never match; in well-formed input
        // an element's start tag comes before its end tag.
        while (eventType != XmlPullParser.END_DOCUMENT && !needTag.equals(xpp.getName())){
            eventType = xpp.next();
        }
    }

    public ArrayList<NeuroObject> parseNeuroObjects(String filePath) {

        // The path becomes a file URI for DocumentBuilder.parse.
        String path = "file://" + filePath;
        ArrayList<NeuroObject> result = new ArrayList<>();

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(path);

            // Only direct children of the first slnet element are read. Each object child needs
            // both a cls and a rect child, and if either repeats, the last one wins.
            NodeList slnetList = doc.getElementsByTagName("slnet");
            if(slnetList.getLength() > 0)
            {
                NodeList objNodes = slnetList.item(0).getChildNodes();
                for(int i=0; i<objNodes.getLength(); i++) {
                    Node tmpNode = objNodes.item(i);
                    if(tmpNode.getNodeName().equals("object")) {
                        NodeList objProperties = tmpNode.getChildNodes();
                        String strClass = null;
                        String strRect = null;
                        for(int j = 0; j<objProperties.getLength(); ++j)
                        {
                            tmpNode = objProperties.item(j);
                            if(tmpNode.getNodeName().equals("cls"))
                                strClass = tmpNode.getTextContent();
                            else if(tmpNode.getNodeName().equals("rect"))
                                strRect = tmpNode.getTextContent();
                        }

                        if(strClass != null && strRect != null)
                        {
                            String[] items = strRect.split(",");
                            // The four rect integers are passed to Rect in file order; an object
                            // with a different field count or a non-numeric field is dropped
                            // without stopping the rest.
                            if(items.length == 4) {
                                try{
                                    int x = Integer.parseInt( items[0] );
                                    int y = Integer.parseInt( items[1] );
                                    int width = Integer.parseInt( items[2] );
                                    int height = Integer.parseInt( items[3] );

                                    NeuroObject obj = new NeuroObject();
                                    obj.mClass = strClass;
                                    obj.mRect = new Rect(x, y, width, height);

                                    result.add(obj);
                                }
                                catch(NumberFormatException ex){ continue; }
                            }
                        }
                    }
                }
            }
        } catch (ParserConfigurationException e) {
            // All three failures arise before any object is added, so the method then prints the
            // trace and returns an empty list.
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }
}
