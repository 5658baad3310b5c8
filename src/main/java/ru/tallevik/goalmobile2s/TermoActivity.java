/*
 * Shows the JPEG that sits beside an XML file, scaled to the screen width, and marks on a copy of
 * it the rectangle and text read from that XML. The rectangle comes as four comma-separated
 * percentages of the image's width and height, and drawRect outlines it and writes the text
 * centred above it.
 */
package ru.tallevik.goalmobile2s;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TermoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_termo);
        Intent intent = getIntent();

        String path = intent.getStringExtra("path");
        // The extra must end in a three-character extension, which is swapped: "dir/123.xml"
        // becomes "dir/123.jpg".
        String jpg_path = path.substring(0, path.length()-3) + "jpg";

        Bitmap bm = null;

        int width = getResources().getDisplayMetrics().widthPixels;

        // при нехватке памяти уменьшаем ширину вдвое и пробуем снова
        while(width > 0) {
            try {
                bm = JpegViewActivity.getThumbnail (this, jpg_path, width);
            } catch (Exception e) {
                width /= 2;
                continue;
            }
            break;
        }

        ImageView iv = (ImageView) findViewById(R.id.termo_image);
        if(bm != null) {
            // Canvas needs a mutable bitmap. A bitmap with no reported config is copied as
            // ARGB_8888.
            Bitmap mutableBm = bm.copy(bm.getConfig() == null ? Bitmap.Config.ARGB_8888 : bm.getConfig(), true);
            File xml = new File(path);
            InputStream is = null;
            try {
                is = new FileInputStream(xml);
                String rectString = XmlMessageParser.parseTermoRect(is);
                if(!rectString.equals("")) {
                    String tokens[] = rectString.split(",");
                    if(tokens.length == 4) {
                        int w = mutableBm.getWidth();
                        int h = mutableBm.getHeight();
                        // Example: an 800 by 600 image with "10,20,50,60" gives a rectangle from
                        // (80, 120) to (400, 360).
                        int x0 = Math.round(w*Integer.parseInt(tokens[0])/100);
                        int y0 = Math.round(h*Integer.parseInt(tokens[1])/100);
                        int x1 = Math.round(w*Integer.parseInt(tokens[2])/100);
                        int y1 = Math.round(h*Integer.parseInt(tokens[3])/100);
                        Rect rect = new Rect(x0, y0, x1, y1);
                        // The temperature is parsed from a second stream, since the first one was
                        // used up reading the rectangle.
                        is.close();
                        is = new FileInputStream(xml);
                        String temp = XmlMessageParser.parseTermoTemp(is);
                        drawRect(mutableBm, rect, temp);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            iv.setImageBitmap(mutableBm);
        }
    }

    /**
     * Draws a red outline of rect. If temp is non-empty, it is written in blue, with a text size
     * of one thirtieth of the width (30 for 900 pixels). The text is centred over the rectangle,
     * with its baseline half a text height above the top edge; if that lands above the image, the
     * text goes below the bottom edge instead.
     */
    private void drawRect(Bitmap src, Rect rect, String temp){
        Paint paint;
        Canvas canvas = new Canvas(src);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.argb(255, 255, 0, 0));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(rect, paint);

        if(!temp.equals("")) {
            int w = src.getWidth();
            paint.setColor(Color.rgb(0, 0, 255));
            paint.setTextSize(w / 30);
            Rect bounds = new Rect();
            paint.getTextBounds(temp, 0, temp.length(), bounds);

            int left = rect.centerX() - bounds.width() / 2;
            int top = rect.top - bounds.height() / 2;
            if (top < 0) top = rect.bottom + bounds.height();
            canvas.drawText(temp, left, top, paint);
        }
    }
}
