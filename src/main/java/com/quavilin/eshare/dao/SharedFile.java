package com.quavilin.eshare.dao;

/**
 * One row of the sharefile table. dirs and files hold the chosen entries joined with "|".
 */
public class SharedFile {
    private int id;
    private String title;
    private String info;
    private String dirs;
    private String files;
    private String type;
    private boolean open;
    private String createdAt;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getDirs() {
        return dirs;
    }

    public void setDirs(String dirs) {
        this.dirs = dirs;
    }

    public String getFiles() {
        return files;
    }

    public void setFiles(String files) {
        this.files = files;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String[] getDirArray() {
        return toArray(dirs);
    }

    public String[] getFileArray() {
        return toArray(files);
    }

    /**
     * null or "" (nothing chosen) gives an empty array.
     */
    private static String[] toArray(String joined) {
        if (joined == null || joined.equals("")) {
            return new String[0];
        }
        return joined.split("\\|");
    }
}
