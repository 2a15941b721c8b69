// Stand-in for the media picker library's folder entity: only the members this app's listeners use.
package com.dmcbig.mediapicker.entity;

import java.util.ArrayList;
import java.util.List;

public class Folder {
    /** Folder name. */
    public String d;
    /** Paths of the media in this folder. */
    public List<String> f = new ArrayList<>();

    public Folder(String name) {
        d = name;
    }
}
