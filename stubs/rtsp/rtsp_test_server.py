#!/usr/bin/python3
"""A stand-in RTSP camera - NOT a real one. It serves a synthetic H.264 test stream (a moving ball,
320x240 at 15 fps, an IDR with SPS/PPS every second) at rtsp://127.0.0.1:<port>/<path>, on loopback
only, for manual runs and tests (src/test/java/ru/tallevik/goalmobile2s/RtspTest.java):

    /usr/bin/python3 stubs/rtsp/rtsp_test_server.py <port> [<user> <password>]

Any path is served, as a camera serving each of its streams under its own path (the app's default
sources are <host>:8554/<moniker_hash>?max). With <user> and <password> the stream needs Basic auth
with them, else 401. Needs Debian's gir1.2-gst-rtsp-server-1.0 and python3-gi (use /usr/bin/python3).
"""
import sys
import gi
gi.require_version("Gst", "1.0")
gi.require_version("GstRtspServer", "1.0")
from gi.repository import Gst, GstRtspServer, GLib

port = sys.argv[1] if len(sys.argv) > 1 else "8554"
Gst.init(None)
server = GstRtspServer.RTSPServer()
server.set_address("127.0.0.1")
server.set_service(port)
factory = GstRtspServer.RTSPMediaFactory()
# is-live keeps real-time pacing; 320x240@15 keeps CPU low; gop-size=15 -> an IDR (with SPS/PPS) every second
factory.set_launch(
    "( videotestsrc is-live=true pattern=ball ! video/x-raw,width=320,height=240,framerate=15/1 "
    "! videoconvert ! openh264enc gop-size=15 ! h264parse config-interval=-1 "
    "! rtph264pay name=pay0 pt=96 config-interval=1 )")
factory.set_shared(True)
if len(sys.argv) > 3:
    auth = GstRtspServer.RTSPAuth()
    token = GstRtspServer.RTSPToken.new()
    token.set_string(GstRtspServer.RTSP_TOKEN_MEDIA_FACTORY_ROLE, "viewer")
    auth.add_basic(GstRtspServer.RTSPAuth.make_basic(sys.argv[2], sys.argv[3]), token)
    server.set_auth(auth)
    factory.add_role_from_structure(Gst.Structure.from_string(
        "viewer, media.factory.access=(boolean)true, media.factory.construct=(boolean)true")[0])


class AnyPath(GstRtspServer.RTSPMountPoints):
    def do_make_path(self, url):
        return "/stream"


mounts = AnyPath()
mounts.add_factory("/stream", factory)
server.set_mount_points(mounts)
if server.attach(None) == 0:
    sys.exit("could not bind 127.0.0.1:%s" % port)
print("serving rtsp://127.0.0.1:%s/" % port, flush=True)
GLib.MainLoop().run()
