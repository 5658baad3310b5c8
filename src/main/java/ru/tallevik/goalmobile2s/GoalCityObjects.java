/*
 * Holds lists of live-camera, archive-camera and switch info records as public fields.
 */
package ru.tallevik.goalmobile2s;

import java.util.ArrayList;

public class GoalCityObjects {
    public ArrayList<BusinessLogic.LiveVideoCamInfo> camsInfo;
    public ArrayList<BusinessLogic.ArchiveCamera> camsArchiveInfo;
    public ArrayList<BusinessLogic.SwitchInfo> switchesInfo;
}
