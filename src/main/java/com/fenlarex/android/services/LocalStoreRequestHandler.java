package com.fenlarex.android.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenlarex.android.services.contentmanager.impl.LocalStore;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads "localstore:<absolute path>" requests: the file's bytes are de-obfuscated and decoded.
 */
public class LocalStoreRequestHandler extends RequestHandler {
    private static final String SCHEME = "localstore";

    @Override
    public boolean canHandleRequest(Request data) {
        return data.uri != null && SCHEME.equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        // The path is taken verbatim from the request string, so no URI decoding touches it.
        File file = new File(request.uri.toString().substring(SCHEME.length() + 1));
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        LocalStore.obfuscateByteArray(data);

        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + file);
        }
        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }
}
