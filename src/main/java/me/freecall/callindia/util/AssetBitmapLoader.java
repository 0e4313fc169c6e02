/*
 * Decodes a bitmap from a file in the app's assets folder and returns null when the asset cannot
 * be opened or decoded; an opened stream is always closed.
 */
package me.freecall.callindia.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class AssetBitmapLoader {
    public static Bitmap loadAssetBitmap(Context context, String assetPath)
    {
        Bitmap bitmap = null;
        InputStream inputStream = null;
        try {
            AssetManager assetManager = context.getAssets();
            inputStream = assetManager.open(assetPath);
            // BitmapFactory returns null for data it cannot decode, so callers must check the
            // result even when no exception was thrown.
            bitmap = BitmapFactory.decodeStream(inputStream);
        }
        catch (IOException e)
        {

        }
        finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
            }
        }
        return bitmap;
    }
}
