/*
 * Reads every device record through RecordDao and writes them to devices.csv, overwriting any
 * earlier export. The file goes to the app's external files directory, or to its internal one when
 * that is unavailable. Cells follow the HEADER order and record times use the default time zone.
 * Any IO failure is logged and reported as a null path.
 */
package cn.ixbenix.instrument.hart.export;

import android.content.Context;
import android.util.Log;

import cn.ixbenix.instrument.hart.data.DeviceRecord;
import cn.ixbenix.instrument.hart.data.RecordDao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Writes every saved device to a CSV file, one header row and then a row a device.
 */
public final class CsvExporter {
    private static final String[] HEADER = {"Tag", "Descriptor", "Message", "Device ID", "Date",
            "Write protect", "Device type", "PV unit", "Transfer function", "Upper range",
            "Lower range", "Damping", "Alarm", "Sensor unit", "Final assembly", "Polling address",
            "Record time"};

    private CsvExporter() {
    }

    /**
     * Returns the file's path, or null when it could not be written.
     */
    public static String export(Context context) {
        File dir = context.getExternalFilesDir(null);
        File file = new File(dir != null ? dir : context.getFilesDir(), "devices.csv");
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // try-with-resources closes the writer even when writing fails, but a file left partly
        // written by an error stays on disk.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            row(out, (Object[]) HEADER);
            for (DeviceRecord r : RecordDao.getInstance(context).queryRecords(Integer.MAX_VALUE, 0)) {
                row(out, r.getTag(), r.getDescriptor(), r.getMessage(), r.getDeviceId(), r.getDate(),
                        r.getWriteProtect(), r.getDeviceType(), r.getPvUnit(), r.getTransferFunction(),
                        r.getUpperRange(), r.getLowerRange(), r.getDamping(), r.getAlarmMode(),
                        r.getSensorUnit(), r.getFinalAssemblyNumber(), r.getPollingAddress(),
                        time.format(r.getRecordTime()));
            }
        } catch (IOException e) {
            Log.e("CsvExporter", "export failed", e);
            return null;
        }
        return file.getAbsolutePath();
    }

    private static void row(Writer out, Object... cells) throws IOException {
        for (int i = 0; i < cells.length; i++) {
            // A null cell is written as the text null.
            String s = String.valueOf(cells[i]);
            // Only cells containing a comma, quote or newline are quoted, with inner quotes
            // doubled, so a"b becomes "a""b".
            if (s.contains(",") || s.contains("\"") || s.contains("\n")) {
                s = "\"" + s.replace("\"", "\"\"") + "\"";
            }
            // A comma goes before every cell except the first.
            out.write(i == 0 ? s : "," + s);
        }
        out.write("\n");
    }
}
