/*
 * Speaks the HART frame protocol to one instrument. buildRequest turns a command and the write
 * copy into a frame, and decode checks a reply frame before storeReply unpacks its data into the
 * reading. Standard commands are coded by hand in two switches, while device-specific ones follow
 * the DEVICE_COMMANDS layouts and move to and from fields by reflection. Command 0 must be
 * answered first, because it fills vendorCode, modelCode and longAddress, which address every
 * other request and which decode matches replies against.
 */
package cn.ixbenix.instrument.hart.device;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The link to one instrument: its addresses, the reading decoded from its replies, the write copy
 * that requests take their data from, and the HART frames themselves.
 */
public class HartSession {

    /**
     * Device-specific commands: "command request > reply". Each item is type:field, b a byte, s two
     * bytes, f an IEEE float; a|b stores one item into both fields. Requests take the first field
     * from the write copy, replies are stored into the reading.
     */
    public static final String[] DEVICE_COMMANDS = {
            "130 > b:selectionValue",
            "140 > b:selectionValue",
            "131 b:selectionValue > b:selectionValue",
            "141 b:selectionValue > b:selectionValue",
            "150 > b:optionValue",
            "151 b:optionValue > b:optionValue",
            "217 > f:primaryValue b:svUnit f:sv",
            "218 > f:totalFlow",
            "219 > b:medium|modeIndex f:mediumParam f:ambientTemperature",
            "220 b:medium f:mediumParam > b:medium|modeIndex f:mediumParam",
            "221 > f:outputValue f:upperLimit",
            "222 f:outputValue f:upperLimit > f:outputValue f:upperLimit",
            "223 > f:lowerLimit f:factor f:offset",
            "224 f:lowerLimit f:factor f:offset > f:lowerLimit f:factor f:offset",
            "225 > b:typeIndex b:flag b:firstThresholdEnabled f:firstThreshold b:secondThresholdEnabled f:secondThreshold",
            "226 b:typeIndex b:flag b:firstThresholdEnabled f:firstThreshold b:secondThresholdEnabled f:secondThreshold"
                    + " > b:typeIndex b:flag b:firstThresholdEnabled f:firstThreshold b:secondThresholdEnabled f:secondThreshold",
            "227 > s:errorStatus|status",
            "231 b:slotIndex > b:slotIndex f:slotValue",
            "232 b:slotIndex f:slotValue > b:slotIndex f:slotValue",
            "233 b:variableIndex > b:variableIndex f:variableValue",
            "234 b:variableIndex f:variableValue > b:variableIndex f:variableValue",
            "235 > b:transmitterType f:dpUpperRange f:pUpperRange b:measureSource b:sqrtFlag",
            "240 > b:number",
    };

    private static final Map<Integer, String[]> layouts = new HashMap<>();

    static {
        // Each row splits at ">" into request and reply: the first word is the command and the
        // rest, if any, is the request layout. So "217 > f:primaryValue b:svUnit f:sv" stores 217
        // with an empty request layout and that reply layout.
        for (String row : DEVICE_COMMANDS) {
            String[] parts = row.split(">");
            String[] head = parts[0].trim().split(" ", 2);
            layouts.put(Integer.valueOf(head[0]), new String[]{head.length > 1 ? head[1] : "", parts[1].trim()});
        }
    }

    /**
     * The request and reply layouts of a device-specific command, or null when it has none.
     */
    public static String[] layout(int command) {
        return layouts.get(command);
    }

    /**
     * Both stay -1 until command 0 answers; they select OWN_PAGES rows and form the long address.
     */
    public int vendorCode = -1;
    public int modelCode = -1;
    private DeviceReading reading = new DeviceReading();
    private DeviceReading writeData = new DeviceReading();
    private int pollingAddress = 0;
    /**
     * Only the reply to command 0 fills this array, and every other request and every reply check
     * uses it, so command 0 has to come first.
     */
    private final byte[] longAddress = new byte[5];
    private int responseCode;
    private int deviceStatus;
    private int retries;

    /**
     * The instrument's HART revision is taken as defaultVersion until command 0 tells it.
     */
    public HartSession(int defaultVersion) {
        reading.universalRevision = defaultVersion;
    }

    public DeviceReading getReading() {
        return reading;
    }

    public DeviceReading getWriteData() {
        return writeData;
    }

    public int getPollingAddress() {
        return pollingAddress;
    }

    public void setPollingAddress(int pollingAddress) {
        this.pollingAddress = pollingAddress;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * The last reply carried no error code and the instrument reports no malfunction.
     */
    public boolean isReady() {
        // Command 0 must also have answered, because model stays null until it does.
        return reading.model != null && !isError(responseCode) && (deviceStatus & 0x80) == 0;
    }

    /**
     * A refresh that found the instrument not ready may start again three times.
     */
    public boolean canRetry() {
        // Because of the post-increment, the first three calls after startRefresh return true and
        // every later call returns false.
        return retries++ < 3;
    }

    public void startRefresh() {
        retries = 0;
    }

    /**
     * Forgets everything but the identity, so the pages read the instrument anew.
     */
    public void resetDeviceData() {
        // The identity fields are copied by name through reflection; vendorCode, modelCode and
        // longAddress belong to the session and are kept in any case.
        DeviceReading fresh = new DeviceReading();
        for (String name : new String[]{"manufacturer", "model", "typeName", "modelName", "identifier",
                "hartVersion", "deviceId", "universalRevision", "deviceRevision", "softwareRev",
                "hardwareRev", "preambleCount", "pollingAddress"}) {
            try {
                Field f = DeviceReading.class.getField(name);
                f.set(fresh, f.get(reading));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        reading = fresh;
        // The write copy starts equal to the fresh reading but is a separate object, so editing it
        // cannot change what was read.
        writeData = fresh.copy();
    }

    public static boolean isError(int code) {
        // Codes 0, 8, 14 and 24 to 27 count as success, so decode still stores their reply data;
        // any other nonzero code leaves the reading untouched.
        return code != 0 && code != 8 && code != 14 && !(code >= 24 && code <= 27);
    }

    /**
     * The request frame for a command, or null when there is none for it.
     */
    public byte[] buildRequest(int command) {
        byte[] data = requestData(command);
        if (data == null) {
            return null;
        }
        // The buffer is sized for the long form: five preambles, delimiter, five address bytes,
        // command, count, data and checksum. The frame is then cut to what was written, so command
        // 1 with no data gives 14 bytes and command 0's short form comes out four bytes shorter.
        ByteBuffer b = ByteBuffer.allocate(5 + 1 + 5 + 2 + data.length + 1);
        for (int i = 0; i < 5; i++) {
            b.put((byte) 0xFF);
        }
        // The checksum starts at the delimiter, so the 0xFF preambles stay out of it.
        int start = b.position();
        if (command == 0) {
            // Command 0 goes in a short frame with the polling address and bit 0x80 set, because
            // the long address is not known until its reply arrives.
            b.put((byte) 0x02).put((byte) (0x80 | pollingAddress));
        } else {
            b.put((byte) 0x82).put(longAddress);
        }
        b.put((byte) command).put((byte) data.length).put(data);
        byte[] frame = new byte[b.position() + 1];
        b.flip();
        b.get(frame, 0, frame.length - 1);
        frame[frame.length - 1] = checksum(frame, start, frame.length - 1);
        return frame;
    }

    public static byte checksum(byte[] frame, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++) {
            x ^= frame[i];
        }
        return x;
    }

    private byte[] requestData(int command) {
        DeviceReading w = writeData;
        // 64 bytes hold every request built here; the largest, command 17, packs 32 characters
        // into 24 bytes.
        ByteBuffer b = ByteBuffer.allocate(64);
        switch (command) {
            case 0: case 1: case 2: case 3: case 12: case 13: case 14: case 15: case 16:
            case 36: case 37: case 41: case 42: case 43:
                break;
            case 6:
                b.put((byte) w.pollingAddress);
                break;
            case 17:
                b.put(packAscii(w.revision, 32));
                break;
            case 18:
                b.put(packAscii(w.tag, 8)).put(packAscii(w.description, 16));
                // The year travels as an offset from 1900, which matches how storeReply reads it
                // back.
                b.put((byte) w.day).put((byte) w.month).put((byte) (w.year - 1900));
                break;
            case 19:
                // The security text must hold a decimal number, or parseInt throws
                // NumberFormatException; its low 24 bits are sent high byte first.
                int assembly = Integer.parseInt(w.security.trim());
                b.put((byte) (assembly >> 16)).put((byte) (assembly >> 8)).put((byte) assembly);
                break;
            case 34:
                b.putFloat(w.cutoff);
                break;
            case 35:
                b.put((byte) w.rangeUnit).putFloat(w.upperRangeValue).putFloat(w.lowerRangeValue);
                break;
            case 40:
                b.putFloat(w.loopCurrent);
                break;
            case 44:
                b.put((byte) w.unitSelection);
                break;
            case 47:
                b.put((byte) w.transferFunction);
                break;
            // Device-specific commands take their request data from their layout; a command found
            // in neither list has no request, and buildRequest returns null for it.
            default:
                String[] layout = layouts.get(command);
                if (layout == null) {
                    return null;
                }
                putFields(b, layout[0], w);
        }
        // Only the bytes actually put are returned, so a command with an empty layout sends zero
        // data bytes.
        byte[] data = new byte[b.position()];
        b.flip();
        b.get(data);
        return data;
    }

    /**
     * Checks a reply frame and stores its data. Returns the command it answers, or -1 when the
     * frame is broken or addressed to another instrument; getResponseCode tells an error.
     */
    public int decode(byte[] frame) {
        // frame[0] must be the delimiter with no preambles before it, because both the checksum
        // and the address form are taken from that position.
        if (frame.length < 6 || checksum(frame, 0, frame.length - 1) != frame[frame.length - 1]) {
            return -1;
        }
        // Bit 0x80 of the delimiter marks a five-byte address, which puts the command at index 6;
        // a one-byte address puts it at index 2.
        int at = (frame[0] & 0x80) != 0 ? 6 : 2;
        int command = frame[at] & 0xFF;
        int count = frame[at + 1] & 0xFF;
        // count covers the response code and status byte plus the data, so it is at least 2. A
        // long reply with count 4 must therefore be 6 + 3 + 4 = 13 bytes.
        if (count < 2 || frame.length != at + 3 + count) {
            return -1;
        }
        // Replies to commands other than 0 must carry this session's long address; the mask on the
        // first byte ignores its top two bits.
        if (command != 0 && (frame[0] & 0x80) != 0) {
            for (int i = 0; i < 5; i++) {
                if (((frame[1 + i] ^ longAddress[i]) & (i == 0 ? 0x3F : 0xFF)) != 0) {
                    return -1;
                }
            }
        }
        responseCode = frame[at + 2] & 0xFF;
        deviceStatus = frame[at + 3] & 0xFF;
        // On an error code the reading keeps its old values, but the command is still returned and
        // responseCode records the error.
        if (!isError(responseCode)) {
            // The slice starts after the two status bytes, so storeReply reads the data from
            // position 0 and sees only count - 2 bytes.
            storeReply(command, ByteBuffer.wrap(frame, at + 4, count - 2).slice());
        }
        return command;
    }

    private void storeReply(int command, ByteBuffer d) {
        DeviceReading r = reading;
        switch (command) {
            case 0:
                // The first data byte is skipped, and the bytes after it are read in a fixed
                // order, so each get must stay where it is.
                d.get();
                vendorCode = d.get() & 0xFF;
                modelCode = d.get() & 0xFF;
                r.preambleCount = d.get() & 0xFF;
                r.universalRevision = d.get() & 0xFF;
                r.deviceRevision = d.get() & 0xFF;
                r.softwareRev = d.get() & 0xFF;
                // Only the upper five bits of this byte hold the hardware revision.
                r.hardwareRev = (d.get() & 0xFF) >> 3;
                d.get();
                r.deviceId = ((d.get() & 0xFF) << 16) | ((d.get() & 0xFF) << 8) | (d.get() & 0xFF);
                // The long address is rebuilt from the vendor code's low six bits with 0x80 set,
                // then the model code and the three device ID bytes, in the order decode compares
                // them.
                longAddress[0] = (byte) (0x80 | (vendorCode & 0x3F));
                longAddress[1] = (byte) modelCode;
                longAddress[2] = (byte) (r.deviceId >> 16);
                longAddress[3] = (byte) (r.deviceId >> 8);
                longAddress[4] = (byte) r.deviceId;
                r.pollingAddress = pollingAddress;
                r.typeName = String.format(Locale.US, "%02x", modelCode);
                r.modelName = String.format(Locale.US, "%02x", r.deviceRevision);
                r.model = String.format(Locale.US, "mfrcode:%02x-%s", vendorCode, r.typeName);
                r.identifier = String.format(Locale.US, "%06X", r.deviceId);
                r.hartVersion = "HART " + r.universalRevision;
                break;
            case 1:
                // knownUnit turns codes 250 and up into -1, so such a unit counts as not read.
                r.altUnit = r.unitCode = r.pvUnit = knownUnit(d.get() & 0xFF);
                r.primaryValue = d.getFloat();
                break;
            case 2:
                r.loopCurrent = d.getFloat();
                r.percentRange = d.getFloat();
                break;
            case 3:
                r.loopCurrent = d.getFloat();
                // Each variable takes 5 bytes, a unit byte and a float, so 20 data bytes after the
                // loop current give 4 variables; variables the reply lacks stay at unit 0 and
                // value 0.
                r.variableCount = d.remaining() / 5;
                int[] units = new int[4];
                float[] values = new float[4];
                for (int i = 0; i < r.variableCount && i < 4; i++) {
                    units[i] = d.get() & 0xFF;
                    values[i] = d.getFloat();
                }
                r.altUnit = r.unitCode = r.pvUnit = knownUnit(units[0]);
                r.primaryValue = values[0];
                r.svUnit = units[1];
                r.sv = values[1];
                r.tvUnit = units[2];
                r.tv = values[2];
                r.qvUnit = units[3];
                r.qv = values[3];
                break;
            case 6:
                r.pollingAddress = d.get() & 0xFF;
                break;
            case 12:
            case 17:
                r.revision = unpackAscii(d, 24);
                break;
            case 13:
            case 18:
                // 6 and 12 packed bytes give 8 and 16 characters, the same sizes that command 18
                // packs.
                r.tag = unpackAscii(d, 6);
                r.description = unpackAscii(d, 12);
                r.day = d.get() & 0xFF;
                r.month = d.get() & 0xFF;
                r.year = 1900 + (d.get() & 0xFF);
                break;
            case 14:
                r.sensorSerial = ((d.get() & 0xFF) << 16) | ((d.get() & 0xFF) << 8) | (d.get() & 0xFF);
                r.primaryUnit = d.get() & 0xFF;
                r.upperSensorLimit = d.getFloat();
                r.lowerSensorLimit = d.getFloat();
                r.minimumSpan = d.getFloat();
                // The response code stored with this data may be a non-error code such as 8.
                r.primaryResult = responseCode;
                break;
            case 15:
                int alarm = d.get() & 0xFF;
                // Alarm bytes 0 and 1 are kept, 239 becomes 2 and any other value becomes 3, so
                // 250 maps to 3.
                r.alarmMode = alarm <= 1 ? alarm : alarm == 239 ? 2 : 3;
                r.transferFunction = d.get() & 0xFF;
                r.rangeUnit = d.get() & 0xFF;
                r.upperRangeValue = d.getFloat();
                r.lowerRangeValue = d.getFloat();
                r.count = r.cutoff = d.getFloat();
                r.writeProtect = d.get() & 0xFF;
                r.secondaryResult = responseCode;
                break;
            case 16:
            case 19:
                r.security = String.valueOf(((d.get() & 0xFF) << 16) | ((d.get() & 0xFF) << 8) | (d.get() & 0xFF));
                break;
            case 34:
                r.count = r.cutoff = d.getFloat();
                break;
            case 35:
                r.rangeUnit = d.get() & 0xFF;
                r.upperRangeValue = d.getFloat();
                r.lowerRangeValue = d.getFloat();
                break;
            case 40:
                r.loopCurrent = d.getFloat();
                break;
            case 44:
                r.primaryUnit = r.pvUnit = d.get() & 0xFF;
                break;
            case 47:
                r.transferFunction = d.get() & 0xFF;
                break;
            case 235:
                getFields(d, layouts.get(command)[1], r);
                r.sessionState = 1;
                break;
            default:
                String[] layout = layouts.get(command);
                if (layout != null) {
                    getFields(d, layout[1], r);
                }
        }
    }

    /**
     * HART's codes 250 to 253 (not used, none, unknown, special) name no unit: -1.
     */
    private static int knownUnit(int code) {
        return code >= 250 ? -1 : code;
    }

    /**
     * Writes the first field of each item of a layout from the reading into a request or reply.
     */
    public static void putFields(ByteBuffer b, String layout, DeviceReading r) {
        for (String item : layout.split(" ")) {
            if (item.isEmpty()) {
                continue;
            }
            // Only the first of the a|b names is read; a field that is not a Number, such as a
            // String, sends 0.
            Object v = field(r, item.substring(2).split("\\|")[0], null);
            Number n = v instanceof Number ? (Number) v : 0;
            switch (item.charAt(0)) {
                case 'b': b.put(n.byteValue()); break;
                case 's': b.putShort(n.shortValue()); break;
                default: b.putFloat(n.floatValue());
            }
        }
    }

    /**
     * Stores each item of a layout into every field it names.
     */
    public static void getFields(ByteBuffer d, String layout, DeviceReading r) {
        for (String item : layout.split(" ")) {
            // A reply shorter than its layout leaves the remaining fields unchanged.
            if (d.remaining() == 0) {
                return;
            }
            float value;
            switch (item.charAt(0)) {
                case 'b': value = d.get() & 0xFF; break;
                // Shorts are read signed, so 0xFFFF stores -1.
                case 's': value = d.getShort(); break;
                default: value = d.getFloat();
            }
            // An item such as b:medium|modeIndex writes the same byte into both fields.
            for (String name : item.substring(2).split("\\|")) {
                field(r, name, value);
            }
        }
    }

    /**
     * A null value reads the field and returns it; any other value is converted to the field's
     * type (float, short, or else int) and written. An unknown name throws
     * IllegalArgumentException carrying that name.
     */
    private static Object field(DeviceReading r, String name, Float value) {
        try {
            Field f = DeviceReading.class.getField(name);
            if (value == null) {
                return f.get(r);
            }
            if (f.getType() == float.class) {
                f.setFloat(r, value);
            } else if (f.getType() == short.class) {
                f.setShort(r, (short) value.floatValue());
            } else {
                f.setInt(r, (int) value.floatValue());
            }
            return value;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /**
     * HART packed ASCII: four 6-bit characters in three bytes, padded with spaces.
     */
    public static byte[] packAscii(String text, int chars) {
        // The text is uppercased and cut or padded with spaces to chars characters; chars must be
        // a multiple of 4, since every 4 characters fill exactly 3 bytes.
        String s = text == null ? "" : text.toUpperCase(Locale.US);
        byte[] out = new byte[chars * 3 / 4];
        for (int i = 0; i < chars; i++) {
            // Only the low six bits of each character are kept, so 'A' (0x41) becomes 1 and a
            // space stays 0x20.
            int c = (i < s.length() ? s.charAt(i) : ' ') & 0x3F;
            int bit = i * 6;
            for (int k = 5; k >= 0; k--, bit++) {
                if ((c >> k & 1) != 0) {
                    out[bit / 8] |= (byte) (0x80 >> (bit % 8));
                }
            }
        }
        return out;
    }

    public static String unpackAscii(ByteBuffer d, int bytes) {
        byte[] in = new byte[bytes];
        d.get(in);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bytes * 8 / 6; i++) {
            int c = 0;
            for (int k = 0, bit = i * 6; k < 6; k++, bit++) {
                c = c << 1 | (in[bit / 8] >> (7 - bit % 8) & 1);
            }
            // A code without bit 0x20 gets 0x40 added back, so 1 returns to 'A', while codes 0x20
            // to 0x3F keep their value; trim then drops the padding spaces.
            s.append((char) ((c & 0x20) == 0 ? c | 0x40 : c));
        }
        return s.toString().trim();
    }
}
