/*
 * Holds one audio track's metadata (file name, title, singer, album, URL, size, duration) plus
 * flags for decoding, a check value and UI selection. It is a plain mutable bean with value
 * equality across all ten fields.
 */
package com.welrerio.welrerio_audio_player.plugin.bean;

import java.util.Objects;

public class Music {
    /**
     * String fields start as "" rather than null, but the setters accept null; equals and hashCode
     * go through Objects.equals and Objects.hash, which tolerate null.
     */
    private String album = "";  // 专辑
    private int check = 0;
    /**
     * Defaults to true, so a new Music counts as decodable until setDecode(false) is called.
     */
    private boolean isDecode = true; // 是否解码
    private String name = ""; // 文件名字
    private String singer = "";  // 歌手
    private long size = 0;
    private long time = 0; // 歌曲时长
    private String title = ""; // 歌名
    private String url = ""; // 歌曲URL
    private boolean selected = false;
    public String getAlbum() {
        return album;
    }

    public int getCheck() {
        return check;
    }

    public String getName() {
        return name;
    }

    public String getSinger() {
        return singer;
    }

    public long getSize() {
        return size;
    }

    public long getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isDecode() {
        return isDecode;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setCheck(int check) {
        this.check = check;
    }

    public void setDecode(boolean decode) {
        isDecode = decode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }


    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }


    /**
     * Every field takes part, including the UI flag selected. Toggling selection therefore changes
     * both equality and hashCode, so an instance must not be mutated while it is a key in a
     * HashMap or an element of a HashSet.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        Music music = (Music) obj;
        return check == music.check &&
                isDecode == music.isDecode &&
                size == music.size &&
                time == music.time &&
                selected == music.selected &&
                Objects.equals(album, music.album) &&
                Objects.equals(name, music.name) &&
                Objects.equals(singer, music.singer) &&
                Objects.equals(title, music.title) &&
                Objects.equals(url, music.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(album, check, isDecode, name, singer, size, time, title, url, selected);
    }
}
