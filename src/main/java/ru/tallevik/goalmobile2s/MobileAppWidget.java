/*
 * Refreshes every placed instance of this home-screen widget with the latest recorded event: a
 * thumbnail, its date, an optional message, a status line and an attention marker.
 * buildViewsAndUpdateWidget first resolves a base file path, taking it from getDefaultPath when
 * none is set. It then reads the .jpg and .xml beside that path, builds one RemoteViews per widget
 * id and pushes each one through AppWidgetManager. State is shared through the static fields, so
 * setting them and then calling buildViewsAndUpdateWidget changes what every instance shows.
 * Tapping a widget opens JpegViewActivity.
 */
package ru.tallevik.goalmobile2s;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Implementation of App Widget functionality.
 */
public class MobileAppWidget extends AppWidgetProvider {

    /**
     * This is the extra key under which SetupPendingIntent passes a path whose extension has been
     * swapped for .mp4.
     */
    public final static String JPG_PATH_EXTRA = "jpegpath";

    /**
     * This static state is read on every rebuild and shared by all widget instances. mPath is a
     * base path with no extension and is cached once resolved, so later rebuilds skip the file
     * scan until it is set back to null.
     */
    public static String mPath;
    public static String mState;
    public static boolean mbShowAttention;


    @Override
    public  void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds){
        Log.d("Widget", "onUpdate");
        // The ids passed in are ignored, because the rebuild looks up and updates every instance
        // itself.
        buildViewsAndUpdateWidget(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    private static void SetupPendingIntent(RemoteViews views, Context context, String myPath) {
        Intent startActivity = new Intent(context, JpegViewActivity.class );

        // With a null or empty path no extra is added, so the activity opens without one; the only
        // caller here passes an empty string.
        if((myPath != null) && !myPath.isEmpty()) {
            int i = myPath.lastIndexOf('.');
            myPath = myPath.substring(0, i) + ".mp4";
            Bundle bundle = new Bundle();

            bundle.putString(JPG_PATH_EXTRA, myPath);
            startActivity.putExtras(bundle);
        }


        startActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent;

        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one pending intent and
        // replaces its extras, so all instances open the same activity.
        pendingIntent = PendingIntent.getActivity(context, 0 /* no requestCode */,
                startActivity, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Attach an on-click listener to the icon
        views.setOnClickPendingIntent(R.id.widget_bk, pendingIntent);
    }

    /**
     * Returns the extension-less path of the first .mp4, in MakeFileList's order, that has both a
     * .jpg and an .xml beside it. It returns null when no file qualifies or the list is empty. For
     * /d/a.mp4 it checks /d/a.jpg and /d/a.xml and returns /d/a.
     */
    public static  String getDefaultPath(){
        String result=null;
        List<File> alist = JpegViewActivity.MakeFileList(".mp4");
        if (alist.size() > 0) {  //имеются записи видео
            for (int i = 0; i < alist.size(); i++) {
                String s = alist.get(i).getAbsolutePath();
                int ind = s.lastIndexOf('.');
                String jp = s.substring(0,ind);
                String name1=jp + ".jpg";
                String name2=jp + ".xml";

                File f1 = new File(name1);
                File f2 = new File(name2);

                if (f1.exists() && f2.exists()) {
                    result = jp;
                    break;
                }
            }
        }
        return result;
    }

    public static void buildViewsAndUpdateWidget(Context mContext){

            BusinessLogic buslog = GoalMobileApp.getInstance().getBusinessLogic();
            FileLogger logger= buslog.GetFileLogger();

            // Each stage message is written only in debug mode and marks how far a rebuild got.
            if(buslog.getDebugMode())
                logger.Log("buildViewsAndUpdateWidget: entering");

        if(mPath == null){
            mPath = getDefaultPath();
        }
            if(buslog.getDebugMode())
                logger.Log("buildViewsAndUpdateWidget: stage 1");

        Bitmap bitmap=null;
        String message = "";
        String datetime = "";

        if(mPath != null){
            if(buslog.getDebugMode())
                logger.Log("buildViewsAndUpdateWidget: stage 2");

            String name1 = mPath + ".jpg";
            String name2 = mPath + ".xml";

            File f1 = new File(name1);
            // Without the .jpg, the date, message and image all stay empty or null, and the
            // widgets are still updated.
            if(f1.exists()) {

                if(buslog.getDebugMode())
                    logger.Log("buildViewsAndUpdateWidget: stage 3");

                File f2 = new File(name2);

                // stage 5 is logged only when reading the date, message or thumbnail fails
                try {
                    ZonedDateTime zdt = null;
                    // 15:45:22 30.07.20
                    zdt = JpegViewActivity.getFileDate(name2);
                    if(zdt != null){
                        Instant instant = zdt.toInstant();
                        LocalDateTime ldt = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss dd.MM.yy");
                        datetime = ldt.format(formatter);
                    }

                    if (f2.exists()) {
                        InputStream msgStream = null;
                        try {
                            msgStream = new FileInputStream(f2);
                            // A parse or read failure leaves message empty, which later hides the
                            // message view.
                            message = XmlMessageParser.parseMsg(msgStream);
                        } catch (Exception e) {

                        }finally {
                            if(msgStream != null) {
                                try {
                                    msgStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    bitmap = JpegViewActivity.getThumbnail(mContext,name1, 320);

                    // When rotation is on, the thumbnail is loaded again and turned 90 degrees. If
                    // that fails, the unrotated bitmap from above stays.
                    if(buslog.rotateWidget()) {
                        if(buslog.getDebugMode())
                            logger.Log("buildViewsAndUpdateWidget: stage 4");
                        try {
                            Bitmap bm = JpegViewActivity.getThumbnail(mContext,name1, 320);
                            int width = bm.getWidth();
                            int height = bm.getHeight();
                            Matrix matrix = new Matrix();
                            // повернуть изображение да 90 градусов
                            matrix.setRotate(90);
                            bitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
                        } catch (Exception e) {

                        }
                    }
                } catch (Exception e) {
                    // Values set before the failure are kept, so a widget can show a date without
                    // an image.
                    if(buslog.getDebugMode())
                        logger.Log("buildViewsAndUpdateWidget: stage 5");
                }
            }

        }

            if(buslog.getDebugMode())
                logger.Log("buildViewsAndUpdateWidget: stage 6");

        // Get all ids
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
        ComponentName thisWidget = new ComponentName(mContext, MobileAppWidget.class );
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int appWidgetId : allWidgetIds)
        {

            // Ids whose widget info is no longer available are skipped rather than updated.
            if(appWidgetManager.getAppWidgetInfo(appWidgetId) == null){
                continue;
            }

            // A fresh RemoteViews is built and sent whole for each widget, so any view not set
            // here, such as the image when bitmap is null, shows its layout default.
            RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.widget);

            // The status is drawn opaque green when it equals either the widget_state1 or the
            // athome string, and red for any other text. When mState is null, the status view
            // keeps its layout content.
            if(mState != null){
                    views.setTextViewText(R.id.widget_status, mState);
                    // paint
                    if(mState.equals(mContext.getString(R.string.widget_state1)) ||
                            mState.equals(mContext.getString(R.string.athome)))
                        views.setTextColor(R.id.widget_status, 0xFF00FF00);
                    else
                        views.setTextColor(R.id.widget_status, 0xFFFF0000);
            }

            if(bitmap != null)
                views.setImageViewBitmap(R.id.widget_image, bitmap);

            views.setTextViewText(R.id.widget_date, datetime);
            SetupPendingIntent(views, mContext, ""); // all widgets in one activity

            // An empty message hides the message view instead of showing a blank line.
            if(message.equals("")){
                views.setViewVisibility(R.id.Message, View.GONE);
            }
            else{
                views.setViewVisibility(R.id.Message, View.VISIBLE);
                views.setTextViewText(R.id.Message, message);
            }

            if(mbShowAttention)
                views.setViewVisibility(R.id.widget_attention, View.VISIBLE);
            else
                views.setViewVisibility(R.id.widget_attention, View.GONE);

            if(buslog.getDebugMode())
                logger.Log("buildViewsAndUpdateWidget: stage 7");

            appWidgetManager.updateAppWidget(appWidgetId, views); // Instruct the widget manager to update the widget
        }

        if(buslog.getDebugMode())
            logger.Log("buildViewsAndUpdateWidget: exiting");
    }

}
