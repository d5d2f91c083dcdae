/*
 * Finds the first camera zoom step whose horizontal field of view is at or below a target angle.
 * It uses the legacy Camera API's zoom ratio table, whose entries are percentages, where 100 means
 * no zoom. Both lookups run the same search: one returns the step index and the other returns the
 * ratio at that step.
 */
package com.belnovik.ssavp.sclib.ui.camera.tools;

import android.hardware.Camera;

import java.util.List;

public class CameraZoomTools
{
    public static int getZoomIndexByViewAngle(float viewAngle, Camera.Parameters parameters)
    {
        int max = parameters.getMaxZoom();
        int[] zoomRatios = getZoomRatios(parameters);
        float fov = getHorizontalViewAngle(parameters);

        int index = 0;
        float curFov = fov;
        while ((index < max) && (curFov > viewAngle))
        {
            index++;
            // The field of view is assumed to shrink in proportion to zoom. With a 60-degree base
            // and a ratio of 200, curFov = 60 * 100 / 200 = 30. If no step is narrow enough, the
            // search stops at max.
            curFov = fov * 100 / zoomRatios[index];
        }
        return index;
    }

    public static int getZoomRatioByViewAngle(float viewAngle, Camera.Parameters parameters)
    {
        int max = parameters.getMaxZoom();
        int[] zoomRatios = getZoomRatios(parameters);
        float fov = getHorizontalViewAngle(parameters);

        int index = 0;
        float curFov = fov;
        while ((index < max) && (curFov > viewAngle))
        {
            index++;
            curFov = fov * 100 / zoomRatios[index];
        }
        // Same search as getZoomIndexByViewAngle, but it returns the percentage at the chosen
        // index. For example, it returns 200 rather than that ratio's index.
        return zoomRatios[index];
    }

    public static int[] getZoomRatios(Camera.Parameters parameters)
    {
        List<Integer> zoomRatiosList = parameters.getZoomRatios();
        int[] zoomRatios = new int[zoomRatiosList.size()];
        for (int i = 0; i < zoomRatiosList.size(); i++)
        {
            zoomRatios[i] = zoomRatiosList.get(i);
        }
        return zoomRatios;
    }

    public static float getHorizontalViewAngle(Camera.Parameters parameters)
    {
        return parameters.getHorizontalViewAngle();
    }
}
