package ru.tallevik.goalmobile2s;

import android.graphics.Rect;

/**
 * An object recognised in an event picture: its class name and its rectangle (percent of the
 * picture, as the slnet section of the event description gives it).
 */
public class NeuroObject {
    public String mClass;
    public Rect mRect;
}
