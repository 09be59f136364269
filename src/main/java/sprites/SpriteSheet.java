/*
 * Cuts named frames out of a sprite sheet image stored in assets and returns them scaled.
 * getScaledFrame loads the image lazily and loads it again whenever it is null or recycled. The
 * first load also parses "<assetName>.txt" into the frames map. cropFrame then cuts the frame's
 * rectangle, widened by the padding fields, and the result is scaled. The stateful methods all
 * lock the same object, so loading and cropping never interleave.
 */
package sprites;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class SpriteSheet {
    String assetName;
    /**
     * The padding fields add extra pixels on each side of every frame when cropping; they start at
     * zero and are clamped to the sheet edges.
     */
    int leftPadding = 0;
    int topPadding = 0;
    int rightPadding = 0;
    int bottomPadding = 0;

    private HashMap<String,Frame> frames = new HashMap<String,Frame>();
    private Bitmap sheet = null;
    public class Frame
    {
        String name;
        int x,y;
        int width,height;
        public Frame(String name,int x,int y,int width,int height)
        {
            this.name = name;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }
    public SpriteSheet(String assetName)
    {
        this.assetName = assetName;
    }
    /**
     * Returns null when the frame or the sheet is missing. The origin moves out by the left and
     * top padding and is clamped at 0, and the size grows by both paddings and is cut back at the
     * sheet edge; for example, on a 100-pixel-wide sheet, x 90 and width 20 with no padding crop
     * 10 pixels.
     */
    private synchronized Bitmap cropFrame(Frame frame)
    {
        if(frame != null) {
            if(sheet != null) {
                int x = frame.x - leftPadding;
                if(x < 0) x = 0;
                int y = frame.y - topPadding;
                if(y < 0) y = 0;
                int width = frame.width + leftPadding + rightPadding;
                if ((x + width) > sheet.getWidth()) {
                    width = sheet.getWidth() - x;
                }
                int height = frame.height + topPadding + bottomPadding;
                if ((y + height) > sheet.getHeight()) {
                    height = sheet.getHeight() - y;
                }
                return BitmapUtils.cropBitmap(sheet, x, y, width, height);
            }
        }
        return null;
    }
    /**
     * The PNG is tried first and the JPG only if that gives null. Frames are parsed only while the
     * map is empty, so reloading a recycled sheet keeps the parsed frames.
     */
    private synchronized void loadSheet(Context context)
    {
        sheet = BitmapUtils.openBitmap(context, assetName + ".png");
        if(sheet == null) sheet = BitmapUtils.openBitmap(context, assetName + ".jpg");
        if(frames.isEmpty()) loadFrames(context);
    }

    private synchronized void loadFrames(Context context)
    {
        ArrayList<String> lines = readLines(context,assetName + ".txt");
        for(int i = 0;i < lines.size();i++)
        {
            String line = lines.get(i);
            // Columns are split on runs of whitespace; lines with fewer than six columns are
            // ignored, and a bound that is not an integer throws NumberFormatException.
            String[] columns = line.split("\\s+");
            // With exactly six columns the second column is not read: the name comes first, then
            // x, y, width and height from columns 2 to 5.
            if(columns.length == 6)
            {
                String name = columns[0];
                int x = Integer.parseInt(columns[2]);
                int y = Integer.parseInt(columns[3]);
                int width = Integer.parseInt(columns[4]);
                int height = Integer.parseInt(columns[5]);
                Frame frame = new Frame(name,x,y,width,height);
                // A later line with the same name replaces the earlier frame.
                frames.put(name,frame);
            }
            else if(columns.length > 6)
            {
                // Names containing spaces: the last four columns are the bounds
                int count = columns.length;
                int x = Integer.parseInt(columns[count - 4]);
                int y = Integer.parseInt(columns[count - 3]);
                int width = Integer.parseInt(columns[count - 2]);
                int height = Integer.parseInt(columns[count - 1]);
                String name = "";
                // The name is every column before the last four, joined by single spaces; for "a b
                // c 1 2 3 4" count is 7, so columns 0 to 2 give "a b c".
                for(int j = 0;j <= count - 5;j++) {
                    if(j > 0) name += " ";
                    name += columns[j];
                }
                Frame frame = new Frame(name,x,y,width,height);
                frames.put(name,frame);
            }
        }
    }

    /**
     * Returns trimmed, non-blank lines. An IOException is only logged, so a missing file gives an
     * empty list, and a failure partway gives the lines read so far.
     */
    public static ArrayList<String> readLines(Context context,String assetName)
    {
        ArrayList<String> ret = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetName)))) {
            while (true)
            {
                String line = reader.readLine();
                if(line == null) break;
                line = line.trim();
                if(line.length() > 0)
                    ret.add(line);
            }
        }
        catch (IOException e) {
            Log.d("@@@JDP","ERROR:" + e.getLocalizedMessage());
        };
        return ret;
    }

    /**
     * Returns null for an unknown name or an empty crop. If the image never loads, loadSheet runs
     * again on every call. A crop that ran out of memory comes back as a 32x32 fallback and is
     * scaled like a real frame.
     */
    public synchronized Bitmap getScaledFrame(Context context, String name, int width, int height)
    {
        if(sheet == null || sheet.isRecycled())
            loadSheet(context);
        Frame frame = frames.get(name);
        if(frame != null)
        {
            Bitmap ret = cropFrame(frame);
            if(ret != null) {
                ret = Bitmap.createScaledBitmap(ret, width, height, true);
            }
            return ret;
        }
        return null;
    }
}
