/*
 * Serializable record of one media file, handed between screens as an intent extra. Several
 * setters also fill derived fields: setFilePath sets relativePath, setCreateTime and setDuration
 * build display strings, and setSize builds the size string. Both setDuration and setSize try to
 * compute bitRate, which needs both duration and size to be set. Once bitRate is non-zero, later
 * setter calls leave it unchanged.
 */
package com.drasano.idepstech.bean;

import android.os.Environment;

import com.torrelin.baselib.utils.FormatUtil;

import java.io.Serializable;

public class BaseFile implements Serializable {

    /**
     * A fixed serial version keeps serialized instances readable across builds while the fields
     * stay compatible.
     */
    private static final long serialVersionUID = -2083503801443301445L;
    private String filePath;//绝对路径
    private String fileName;
    private String thumbPath;
    private String duration;//时长 ms
    private int bitRate;//码率
    private long createTime;//创建时间
    private double size;//文件大小 M
    private int mediaType;//媒体类型

    /**
     * Display strings written only by their matching setters; each stays null until its setter
     * runs.
     */
    private String durationFormatStr;
    private String createTimeFormatStr;
    private String sizeFormatStr;
    private String relativePath;//相对路径

    private int width;
    private int height;

    /**
     * Starts false and changes only through setSelect.
     */
    private boolean isSelect = false;//是否选择

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
        // The external storage root is cut off where the path starts with it. For example,
        // "/storage/emulated/0/DCIM/a.mp4" gives "/DCIM/a.mp4"; a path elsewhere stays whole.
        try {
            // Any exception while reading the storage root or the path, including a null filePath,
            // is swallowed, and relativePath keeps its previous value.
            String root = Environment.getExternalStorageDirectory().toString();
            relativePath = filePath.startsWith(root) ? filePath.substring(root.length()) : filePath;
        } catch (Exception e) {
        }
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
        // duration must be a numeric millisecond string; null or non-numeric text throws
        // NumberFormatException here, after duration is stored but before the formatted string and
        // bit rate are updated.
        this.durationFormatStr = FormatUtil.formatDuration(Long.parseLong(duration));
        setBitRate();
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
        this.createTimeFormatStr = FormatUtil.formatCreateTime(createTime);
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
        // setBitRate runs before the size string is built; the string uses Java's default double
        // text, so 12.9 gives "12.9MB" and 3 gives "3.0MB".
        setBitRate();
        this.sizeFormatStr = size + "MB";
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public String getDurationFormatStr() {
        return durationFormatStr;
    }

    public String getCreateTimeFormatStr() {
        return createTimeFormatStr;
    }

    public String getSizeFormatStr() {
        return sizeFormatStr;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    private void setBitRate() {//码率 = 文件大小(KB) / 视频时长(秒)
        // Computed only while still 0, so whichever of setDuration and setSize runs second fills
        // it in, and later changes to either never recompute it.
        if (bitRate == 0 && duration != null && size != 0) {
            // The size in MB is scaled before truncating, so 12.9 gives 13209 KB.
            long fileSize = (long) (size * 1024);
            try {
                // The cast applies only to fileSize, and milliseconds are divided down to whole
                // seconds. With 13209 KB and "6500", the result is 13209 / 6 = 2201.
                bitRate = (int) fileSize / (Integer.parseInt(duration) / 1000);
            } catch (Exception e) {

            }
        }
    }

    public int getBitRate() {
        return bitRate;
    }

    public String getRelativePath() {
        return relativePath;
    }

    @Override
    public String toString() {
        return "BaseFile{" +
                "isSelect=" + isSelect +
                ", filePath='" + filePath + '\'' +
                ", fileName='" + fileName + '\'' +
                ", thumbPath='" + thumbPath + '\'' +
                ", duration='" + duration + '\'' +
                ", bitRate=" + bitRate +
                ", createTime=" + createTime +
                ", size=" + size +
                ", mediaType=" + mediaType +
                ", durationFormatStr='" + durationFormatStr + '\'' +
                ", createTimeFormatStr='" + createTimeFormatStr + '\'' +
                ", sizeFormatStr='" + sizeFormatStr + '\'' +
                ", relativePath='" + relativePath + '\'' +
                ", width=" + width +
                ", height=" + height +
                '}';
    }
}
