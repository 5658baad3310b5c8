/*
 * Finds ONVIF video devices on the network by sending one UDP probe and collecting the replies.
 * The probe target comes from preferences, and each probe carries a fresh message id. Each reply
 * is parsed into devices keyed by host[:port]. A later reply for the same address replaces the
 * earlier device but keeps its place in the insertion-ordered map. The receive loop ends only
 * through an exception: a timeout or any other IOException. In either case the devices gathered so
 * far are returned. A reply that fails to parse is logged and skipped, so one bad reply never ends
 * the search.
 */
package ru.tallevik.eventsviewercontrol;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import ru.tallevik.goalmobile2s.GoalMobileApp;

/**
 * WS-Discovery of ONVIF devices: one Probe sent to the "onvif_probe" setting (host:port, the
 * standard multicast group by default), the ProbeMatches read until none comes for REPLY_WAIT ms.
 */
public class DeviceDiscovery
{
    /**
     * Set as the socket timeout for each receive, so the wait restarts after every reply and total
     * listening time grows with the number of replies.
     */
    private static final int REPLY_WAIT = 2000;
    /**
     * The %s is filled with a random UUID per call, and the Types element limits answers to
     * NetworkVideoTransmitter devices.
     */
    private static final String PROBE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
            + " xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
            + " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
            + " xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\"><s:Header>"
            + "<a:Action s:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</a:Action>"
            + "<a:MessageID>uuid:%s</a:MessageID>"
            + "<a:ReplyTo><a:Address>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</a:Address></a:ReplyTo>"
            + "<a:To s:mustUnderstand=\"1\">urn:schemas-xmlsoap-org:ws:2005:04:discovery</a:To>"
            + "</s:Header><s:Body><d:Probe><d:Types>dn:NetworkVideoTransmitter</d:Types></d:Probe></s:Body></s:Envelope>";

    /**
     * Filled only from a ProbeMatch. Vendor and model stay empty when no matching scope is found.
     * User and password are never set here, so they keep their empty defaults.
     */
    public static class OnvifDevice
    {
        /** host[:port] of the device service */
        public String mIp;
        public String mVendor = "";
        public String mModel = "";
        public String mUser = "";
        public String mPassword = "";
    }

    /** The devices that answered, one per address, in the order of their replies. */
    public static Collection<OnvifDevice> discoverWsDevicesAsOnvifDevice()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(GoalMobileApp.getInstance().getApplicationContext());
        String target = sp.getString("onvif_probe", "239.255.255.250:3702");
        int colon = target.lastIndexOf(':');
        Map<String, OnvifDevice> devices = new LinkedHashMap<>();

        // An unbound socket gets an ephemeral local port, and replies arrive there.
        // Try-with-resources closes it however the loop ends.
        try (DatagramSocket socket = new DatagramSocket())
        {
            byte[] probe = String.format(PROBE, UUID.randomUUID()).getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(probe, probe.length, InetAddress.getByName(target.substring(0, colon)),
                    Integer.parseInt(target.substring(colon + 1))));
            socket.setSoTimeout(REPLY_WAIT);
            // 65536 bytes covers any UDP payload. The buffer is reused, and each reply is decoded
            // using only its own getLength bytes.
            byte[] buf = new byte[65536];
            while (true)
            {
                DatagramPacket reply = new DatagramPacket(buf, buf.length);
                socket.receive(reply);
                try
                {
                    // Keyed by mIp, so a device answering twice stays a single entry.
                    for (OnvifDevice d : parseProbeMatches(new String(buf, 0, reply.getLength(), StandardCharsets.UTF_8)))
                        devices.put(d.mIp, d);
                }
                catch (XmlPullParserException | IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (SocketTimeoutException e)
        {
            // no more replies
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return devices.values();
    }

    private static Collection<OnvifDevice> parseProbeMatches(String xml) throws XmlPullParserException, IOException
    {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xrp = factory.newPullParser();
        xrp.setInput(new StringReader(xml));
        Map<String, OnvifDevice> found = new LinkedHashMap<>();
        OnvifDevice d = null;
        for (int ev = xrp.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xrp.next())
        {
            String name = xrp.getName();
            if (ev == XmlPullParser.START_TAG && name.equals("ProbeMatch"))
            {
                d = new OnvifDevice();
            }
            else if (ev == XmlPullParser.START_TAG && d != null && name.equals("XAddrs"))
            {
                // the first of the space-separated addresses
                d.mIp = URI.create(xrp.nextText().trim().split("\\s+")[0]).getAuthority();
            }
            else if (ev == XmlPullParser.START_TAG && d != null && name.equals("Scopes"))
            {
                for (String scope : xrp.nextText().trim().split("\\s+"))
                {
                    if (scope.startsWith("onvif://www.onvif.org/name/"))
                        d.mVendor = URLDecoder.decode(scope.substring(27), "UTF-8");
                    else if (scope.startsWith("onvif://www.onvif.org/hardware/"))
                        d.mModel = URLDecoder.decode(scope.substring(31), "UTF-8");
                }
            }
            else if (ev == XmlPullParser.END_TAG && d != null && name.equals("ProbeMatch"))
            {
                // A ProbeMatch without XAddrs leaves mIp null and is dropped.
                if (d.mIp != null) found.put(d.mIp, d);
                d = null;
            }
        }
        return found.values();
    }
}
