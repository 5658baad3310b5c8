/*
 * Tests the event viewer JpegViewActivity on sample events placed by ScreenHost, with the
 * LegacyGraphics shadows decoding pictures and recording drawing. screen() places the events,
 * starts the host, builds the activity with an optional launch intent and idles, so every test
 * starts with the list loaded. The helpers read views, tap buttons found by their text, choose
 * title-bar menu items, and replay a drag and drop the way the platform delivers it. The tests
 * cover list order, the severity and watchdog filters, selection and seen marks, picture overlays,
 * the thermal photo, full-screen playback, bad clips, saving, deleting and the about dialog.
 */
package ru.tallevik.goalmobile2s;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.tallevik.goalmobile2s.ScreenHost.*;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LegacyGraphics.FileImageDecoder.class, LegacyGraphics.BitmapCanvas.class})
public class JpegViewActivityTest {
    private ActivityController<JpegViewActivity> controller;
    private JpegViewActivity a;

    private void screen(String... events) throws Exception {
        screen(null, events);
    }

    private void screen(Intent launch, String... events) throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // background tasks done before the looper runs
        ScreenHost.events(events);
        host(TestHosts.freePort());
        // A null launch intent gives the activity a default one; a non-null one carries extras
        // such as jpegpath.
        controller = Robolectric.buildActivity(JpegViewActivity.class, launch).setup();
        a = controller.get();
        idle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // null unless the main clip is playing, so a clip that loaded but stopped does not match.
    private String playing() {
        VideoView cam = a.findViewById(R.id.CameraFresh);
        return cam.isPlaying() ? shadowOf(cam).getVideoURIString() : null;
    }

    private static String clip(String name) {
        return new File(dir(), name + ".mp4").getAbsolutePath();
    }

    // Finds the view showing the string resource anywhere in the window, then idles so its work
    // ends before the next check.
    private void click(int text) {
        byText(a.getWindow().getDecorView(), a.getString(text)).performClick();
        idle();
    }

    /** The title bar's menu button, then the item titled title. */
    private void menu(int title) {
        click(R.string.ui_menu);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = d.getListView().getAdapter();
        // Every item whose text equals the title is clicked.
        for (int i = 0; i < items.getCount(); i++)
            if (a.getString(title).equals(((IconContextMenu.IconContextMenuItem) items.getItem(i)).text))
                shadowOf(d).clickOnItem(i);
        idle();
    }

    private View item(int position) {
        return ((HorizontalListView) a.findViewById(R.id.CameraGridIconH)).getChildAt(position);
    }

    private boolean bold(int position) {
        Typeface tf = ((TextView) item(position).findViewById(R.id.label)).getTypeface();
        // Bold marks an unseen event; a label without a typeface counts as not bold.
        return tf != null && tf.getStyle() == Typeface.BOLD;
    }

    /** Long press on the list item, then what the platform delivers for a drop on target. */
    private void dragAndDrop(int position, View target) {
        // A long press on the item starts the drag.
        press(a.findViewById(R.id.CameraGridIconH), item(position), true);
        // The drop carries the event's picture path, derived from its clip path.
        String jpg = a.iconAdapter.getItem(position).getAbsolutePath().replace(".mp4", ".jpg");
        // The target gets DRAG_STARTED first, as the platform sends it, then the DROP at 10,10
        // with the path in ClipData labelled fullJpeg.
        target.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_STARTED, 0, 0, 0, 0, 0, Boolean.TRUE,
                null, null, null, null, false));
        target.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP, 10, 10, 0, 0, 0, Boolean.TRUE,
                null, ClipData.newPlainText("fullJpeg", jpg), null, null, false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a layout pass
    }

    private static ShadowCanvas drawn(View v) {
        // The bitmap takes the view's size, so the view must already be laid out with a non-zero
        // size. The shadow canvas records the rectangles and texts drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        return shadowOf(canvas);
    }

    private List<String> listed() {
        return names(IntStream.range(0, a.iconAdapter.getCount()).mapToObj(a.iconAdapter::getItem).collect(Collectors.toList()));
    }

    private static List<String> names(List<File> files) {
        return files.stream().map(f -> f.getName().replace(".mp4", "")).collect(Collectors.toList());
    }

    @Test
    public void startListsEventsNewestFirstAndShowsTheNewest() throws Exception {
        screen(MOTION, OBJECTS, TERMO, WATCHDOG);
        // The list is newest first, and the first item plays.
        assertEquals(List.of(WATCHDOG, TERMO, OBJECTS, MOTION), listed());
        assertEquals(clip(WATCHDOG), playing());
        // EventIdx counts from 1.
        assertEquals("1", text(R.id.EventIdx));
        // The shown time is the event's UTC time turned into the device zone.
        assertEquals(LocalDateTime.of(2026, 12, 17, 7, 30).atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("HH:mm:ss dd.MM.yy")), text(R.id.Timestamp));
        assertEquals("Тестовое событие", text(R.id.Message));
        assertEquals(a.getString(R.string.service_stat1), text(R.id.Status));
        // Storage, location and microphone permissions are requested at start.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void tapSelectsPlaysAndMarksSeen() throws Exception {
        screen(MOTION, OBJECTS, TERMO);
        // Position 1 is OBJECTS, unseen until tapped.
        assertTrue(bold(1));
        press(a.findViewById(R.id.CameraGridIconH), item(1), false);
        // The tap writes a .mrk beside the event, and the label stops being bold.
        assertTrue(new File(dir(), OBJECTS + ".mrk").exists());
        assertFalse(bold(1));
        assertEquals(clip(OBJECTS), playing());
        assertEquals("2", text(R.id.EventIdx));
    }

    @Test
    public void dropOnThePictureShowsItWithMotionBoxesAndObjects() throws Exception {
        screen(MOTION, OBJECTS);
        ImageView full = a.findViewById(R.id.FullJpeg);
        View overlay = a.findViewById(R.id.OverlayJpeg);
        dragAndDrop(1, full); // MOTION: two motion boxes
        assertNotNull(full.getDrawable());
        // The overlay keeps the picture's 4:3 shape. For 640x480, both products are 153600; the
        // bound of 320 allows a pixel of rounding.
        assertTrue(Math.abs(overlay.getWidth() * 240 - overlay.getHeight() * 320) < 320); // the picture's 4:3
        ShadowCanvas c = drawn(overlay);
        assertEquals(2, c.getRectPaintHistoryCount());
        // Box coordinates are percentages of the overlay: a left of 10 at width 640 gives 64.
        assertEquals(overlay.getWidth() * 10 / 100, (int) c.getDrawnRect(0).rect.left);
        assertEquals(overlay.getHeight() * 80 / 100, (int) c.getDrawnRect(1).rect.bottom);

        dragAndDrop(0, full); // OBJECTS: recognised objects with their classes, the boxes of before gone
        c = drawn(overlay);
        // Still two rectangles, so the first drop's boxes were dropped, not added to.
        assertEquals(2, c.getRectPaintHistoryCount());
        assertEquals(overlay.getWidth() * 30 / 100, (int) c.getDrawnRect(0).rect.left);
        assertEquals("person", c.getDrawnTextEvent(0).text);
        assertEquals("car", c.getDrawnTextEvent(1).text);
    }

    @Test
    public void dropOnAThermalEventOffersTheThermalPhotoWithRectangleAndTemperature() throws Exception {
        screen(MOTION, TERMO);
        // The drop lands on the list itself at position 0, the thermal event, which opens a popup
        // instead of the picture.
        dragAndDrop(0, a.findViewById(R.id.CameraGridIconH));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(a.getString(R.string.termo_popup2), popup.getMenu().getItem(1).getTitle());
        popup.getMenu().performIdentifierAction(1, 0);
        Intent termo = shadowOf(a).getNextStartedActivity();
        assertEquals(new File(dir(), TERMO + ".xml").getAbsolutePath(), termo.getStringExtra("path"));
        TermoActivity t = Robolectric.buildActivity(TermoActivity.class, termo).setup().get();
        // 30 % of 320 is 96, 25 % of 240 is 60, 70 % is 224 and 75 % is 180; the text sits at the
        // middle of the top edge, x 160.
        Bitmap photo = ((BitmapDrawable) ((ImageView) t.findViewById(R.id.termo_image)).getDrawable()).getBitmap();
        // 30,25,70,75 percent of the 320x240 picture, the temperature on the rectangle's top edge
        assertEquals("rect [96,60][224,180];text 38.2 at 160,60;", shadowOf(photo).getDescription());
    }

    @Test
    public void tapOnTheClipPlaysItFullScreenWithPausePlay() throws Exception {
        screen(MOTION);
        VideoView cam = a.findViewById(R.id.CameraFresh);
        // A tap on the main clip opens it in LargeViewActivity.
        press(cam, cam, false);
        LargeViewActivity l = Robolectric.buildActivity(LargeViewActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        VideoView big = l.findViewById(R.id.CameraLarge);
        ImageView btn = l.findViewById(R.id.btn_pause);
        assertEquals(clip(MOTION), shadowOf(big).getVideoURIString());
        assertTrue(big.isPlaying());
        // Each tap toggles playback and swaps the icon to the action the next tap will take.
        btn.performClick();
        assertFalse(big.isPlaying());
        assertEquals(R.drawable.play, shadowOf(btn.getDrawable()).getCreatedFromResId());
        btn.performClick();
        assertTrue(big.isPlaying());
        assertEquals(R.drawable.pause, shadowOf(btn.getDrawable()).getCreatedFromResId());
        // A tap on the large clip closes the full-screen view.
        press(big, big, false);
        assertTrue(l.isFinishing());
    }

    @Test
    public void filterSettingsHideOtherSeveritiesAndWatchdogEvents() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("filter", "Экстренные события").putBoolean("alg_breakage_show", false).commit();
        // With this filter and watchdog events hidden, only MOTION remains and plays.
        screen(MOTION, OBJECTS, TERMO, WATCHDOG);
        assertEquals(List.of(MOTION), listed());
        assertEquals(clip(MOTION), playing());
    }

    @Test
    public void listKeepsCompleteEventsNewestFirstBySeverity() throws Exception {
        ScreenHost.events(MOTION, OBJECTS, TERMO, WATCHDOG);
        host(TestHosts.freePort());
        // Events without a picture or without a description are left out of the list.
        copy(MOTION, "26-12-17-08-00-00_cam1_1", ".mp4", ".xml"); // no picture
        copy(MOTION, "26-12-17-08-10-00_cam1_1", ".mp4", ".jpg"); // no description
        // MakeFileList reads the folder directly, so no activity is needed here.
        assertEquals(List.of(WATCHDOG, TERMO, OBJECTS, MOTION), names(JpegViewActivity.MakeFileList(".mp4")));
        // The filter value picks the one severity listed.
        app().getBusinessLogic().SetFilterValue("Обратить внимание");
        assertEquals(List.of(OBJECTS), names(JpegViewActivity.MakeFileList(".mp4")));
        app().getBusinessLogic().SetFilterValue("Неисправности");
        assertEquals(List.of(TERMO), names(JpegViewActivity.MakeFileList(".mp4")));
    }

    @Test
    public void aClipThatDoesNotPlayIsMarkedBadAndSkipped() throws Exception {
        screen(MOTION, OBJECTS);
        VideoView cam = a.findViewById(R.id.CameraFresh);
        // OBJECTS plays first. Its error marks it with .bad, takes it off the list and moves
        // playback to MOTION.
        shadowOf(cam).getOnErrorListener().onError(null, 1, 0); // the decoder rejects the clip
        idle();
        assertTrue(new File(dir(), OBJECTS + ".bad").exists());
        assertEquals(List.of(MOTION), listed());
        assertEquals(clip(MOTION), playing());
    }

    @Test
    public void selectionFollowsTheEventByNameWhenANewOneArrives() throws Exception {
        screen(MOTION, OBJECTS);
        // Selects MOTION at index 2 before TERMO arrives as the newest event.
        press(a.findViewById(R.id.CameraGridIconH), item(1), false);
        ScreenHost.events(TERMO);
        a.sendBroadcast(new Intent("ru.tallevik.goalmobile2s.MSGRECVD").putExtra("ru.tallevik.goalmobile2s.MSGRECVD_TOPIC", "t"));
        idle();
        assertEquals(3, a.iconAdapter.getCount());
        assertEquals("3", text(R.id.EventIdx));
        // MOTION moves to index 3 and stays selected and playing.
        assertEquals(clip(MOTION), playing());
    }

    @Test
    public void theEventPathANotificationOrTheWidgetPassesSelectsThatEvent() throws Exception {
        // The jpegpath extra selects that event instead of the newest.
        screen(new Intent().putExtra("jpegpath", clip(MOTION)), MOTION, OBJECTS);
        assertEquals("2", text(R.id.EventIdx));
        assertEquals(clip(MOTION), playing());
    }

    @Test
    public void saveCopiesTheClipToTheChosenFolderOnce() throws Exception {
        screen(MOTION);
        click(R.string.ui_save);
        // No folder chosen yet.
        assertEquals(a.getString(R.string.folder_empty), ShadowToast.getTextOfLatestToast());
        File folder = Files.createTempDirectory("saved").toFile();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(a);
        sp.edit().putString("choose_folder", folder.getPath()).commit();
        click(R.string.ui_save);
        assertEquals(a.getString(R.string.folder_ok), ShadowToast.getTextOfLatestToast());
        // The copy has the clip's length.
        assertEquals(new File(clip(MOTION)).length(), new File(folder, MOTION + ".mp4").length());
        // A second save finds the file already there and leaves it.
        click(R.string.ui_save);
        assertEquals(a.getString(R.string.folder_exist), ShadowToast.getTextOfLatestToast());
        // A folder that does not exist makes the save fail with folder_error.
        sp.edit().putString("choose_folder", folder.getPath() + "/missing").commit();
        click(R.string.ui_save);
        assertEquals(a.getString(R.string.folder_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteEventsAsksAndDeletesAll() throws Exception {
        screen(MOTION, OBJECTS);
        menu(R.string.delete_events);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling leaves both events, three files each.
        assertEquals(6, dir().list().length);
        menu(R.string.delete_events);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting takes every file and empties the list.
        idle();
        assertEquals(0, dir().list().length);
        assertEquals(0, controller.get().iconAdapter.getCount());
    }

    @Test
    public void aboutDialogShowsTheInfo() throws Exception {
        screen(MOTION);
        menu(R.string.info);
        AboutDialog about = (AboutDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The dialog's text begins with the app's name.
        assertTrue(((TextView) about.findViewById(R.id.info_text)).getText().toString().startsWith("GOALmobile-2S"));
        about.findViewById(R.id.info_ok).performClick();
        assertFalse(about.isShowing());
    }
}
