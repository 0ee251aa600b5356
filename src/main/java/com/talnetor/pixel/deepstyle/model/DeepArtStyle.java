/*
 * Holds one style entry as three strings (an id, an image reference and a name), with plain
 * getters and setters. The nested parser turns a line-based text body into a list of entries, one
 * per line, with fields split on single spaces.
 */
package com.talnetor.pixel.deepstyle.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The model class representing an style item.
 */
public class DeepArtStyle {

    private String id;
    private String image;
    private String name;

    public DeepArtStyle(String id, String image, String name) {
        this.id = id;
        this.image = image;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public static class StyleParser {
        public static List<DeepArtStyle> parseToList(String str) {
            // Splits on any run of CR and LF characters, so blank lines between entries collapse
            // and both line-ending styles work. For example, "a b c\r\n\r\nd e f" gives two lines.
            String[] lines = str.split("[\\r\\n]+");

            List<DeepArtStyle> styles = new ArrayList<>();

            for (String line : lines) {
                try {
                    Log.e("StyleParser", line);
                    String[] arr = line.split(" ");
                    // Only the first three space-separated tokens are used and any extra ones are
                    // ignored. A line with fewer than three makes arr[1] or arr[2] throw; the
                    // catch below logs it and skips that line, so the rest still parse. Two spaces
                    // in a row give an empty token: "a  b c" yields id a, image empty and name b.
                    DeepArtStyle style = new DeepArtStyle(arr[0], arr[1], arr[2]);
                    Log.e("StyleParser", arr[0] + " g " + arr[1] + " g " + arr[2]);
                    styles.add(style);
                } catch (IndexOutOfBoundsException e) {
                    Log.e("StyleParser", "IndexOutOfBoundsException " + e.getMessage());
                } catch (Exception e) {
                    Log.e("StyleParser", "Exception " + e.getMessage());
                }
            }

            Log.e("StyleParser", "size " + styles.size());
            return styles;
        }
    }
}
