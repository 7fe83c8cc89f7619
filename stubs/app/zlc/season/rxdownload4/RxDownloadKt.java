package zlc.season.rxdownload4;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

/**
 * Stand-in for the Rx download library (not served here): downloads a URL over HttpURLConnection
 * into the public Downloads folder under the URL's file name, emitting the percent done.
 */
public final class RxDownloadKt
{
    /** Downloads url on an I/O thread, with the library's default options. */
    public static Flowable<Integer> download(String url)
    {
        return Flowable.<Integer>create(emitter -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("download failed: HTTP " + connection.getResponseCode());
            }
            long total = connection.getContentLengthLong();
            File file = file(url);
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                long done = 0;
                for (int read; (read = in.read(buffer)) != -1; )
                {
                    out.write(buffer, 0, read);
                    done += read;
                    emitter.onNext(total > 0 ? (int) (done * 100 / total) : 0);
                }
            }
            emitter.onNext(100);
            emitter.onComplete();
        }, BackpressureStrategy.LATEST).subscribeOn(Schedulers.io());
    }

    /** Where download saves the file of url. */
    public static File file(String url)
    {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), Uri.parse(url).getLastPathSegment());
    }
}
