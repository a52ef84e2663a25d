/*
 * Shows an information screen with the installed app version, an HTML message whose links can be
 * tapped, and a close button that reports to an InfoListener. Taps on the logo are counted, and on
 * each tenth tap sendLogEMail dumps this process's logcat output, zipLogs packs it into a file in
 * the app's external files directory, and a share chooser offers that file. The chooser opens only
 * when zipping reported success, and the close button does nothing until setInfoListener has
 * supplied a listener.
 */
package com.lanbeza.urmetwebserver;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class InfoFragment extends Fragment {
    private InfoListener mInfoListener;
    private Button mCloseBtn;
    /**
     * Logo tap counter for the life of this fragment instance; it is never reset, so sends happen
     * on taps 10, 20, 30 and so on.
     */
    private int count = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_info, container, false);
        ImageView logo = v.findViewById(R.id.info_logo);
        if (logo != null) logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // every tenth tap on the logo sends the logs by e-mail
                ++count;
                if (count % 10 == 0) {
                    FragmentActivity a = getActivity();
                    if (a != null) {
                        sendLogEMail(a);
                    }
                }
            }
        });
        TextView version = v.findViewById(R.id.app_version);
        if (version != null) {
            try {
                // Flags 0 ask only for basic package data; on NameNotFoundException the error is
                // printed and the view keeps its layout text.
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                version.setText("V" + pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        TextView message = v.findViewById(R.id.info_message);
        if (message != null) {
            // Html.fromHtml turns the markup in the string resource into styled text, and
            // LinkMovementMethod below makes its links respond to taps.
            message.setText(Html.fromHtml(getActivity().getResources().getString(R.string.info_dialog_text)));
            message.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // Used without a null check, so the layout must provide info_close_button.
        mCloseBtn = v.findViewById(R.id.info_close_button);
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mInfoListener != null) mInfoListener.onDone();
            }
        });
        return v;
    }

    public void setInfoListener(InfoListener listener) {
        mInfoListener = listener;
    }

    /**
     * Does nothing when getExternalFilesDir returns null; any exception while running logcat,
     * reading its output or zipping is printed and ends the attempt.
     */
    private void sendLogEMail(Context ctx) {
        File dir = ctx.getExternalFilesDir(null);
        if (dir != null) {
            try {
                // logcat takes --pid from Android 7.0; before it an app reads only its own log
                Process process = Runtime.getRuntime().exec(Build.VERSION.SDK_INT >= 24
                        ? new String[] {"logcat", "-d", "--pid=" + android.os.Process.myPid()}
                        : new String[] {"logcat", "-d"});
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()), 2048
                );

                StringBuilder log = new StringBuilder();
                String line;
                // With -d, logcat dumps the buffer and exits, so readLine reaches end of stream;
                // each line is rejoined with a CRLF ending.
                while ((line = bufferedReader.readLine()) != null) {
                    log.append(line);
                    log.append("\r\n");
                }
                bufferedReader.close();
                process.destroy();
                // The fixed name means each send overwrites the previous archive.
                String zipFilePath = dir.getAbsolutePath() + "/logs.zip";
                if (zipLogs(log, zipFilePath)) {
                    // allow sharing a file:// uri
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());

                    Uri emailUri = Uri.fromFile(new File(zipFilePath));
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"logs@mail.example"});
                    intent.putExtra(Intent.EXTRA_SUBJECT, "App logs");
                    intent.setType("application/zip");
                    // The file URI is attached as the stream, typed as a zip archive, next to
                    // fixed recipient and subject extras.
                    intent.putExtra(Intent.EXTRA_STREAM, emailUri);
                    try {
                        // The chooser lets the user pick the sending app; if no activity can
                        // handle it, the exception is only printed.
                        ctx.startActivity(Intent.createChooser(intent, "Send mail..."));
                    } catch (ActivityNotFoundException ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the whole log as a single logs.txt entry and returns true only if every step finished
     * without an exception; otherwise it prints the error and returns false. getBytes encodes with
     * the platform default charset.
     */
    private static boolean zipLogs(StringBuilder log, String zipFilePath) {
        boolean res = false;
        try {
            FileOutputStream dest = new FileOutputStream(zipFilePath);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

            ZipEntry entry = new ZipEntry("logs.txt");
            out.putNextEntry(entry);
            out.write(log.toString().getBytes());

            // Closing writes the zip's central directory and flushes the buffered stream, so
            // success is recorded only after it.
            out.close();
            res = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    public interface InfoListener {
        void onDone();
    }
}
