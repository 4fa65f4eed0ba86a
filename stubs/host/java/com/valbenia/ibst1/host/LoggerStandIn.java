// Stand-in, written for this project: the Bluetooth temperature logger, a device that can't be had here (tests and runs only).
package com.valbenia.ibst1.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.valbenia.ibst1.lib.CRC16;
import com.valbenia.ibst1.lib.SimpleTools;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Plays the logger through Robolectric's Bluetooth shadows.
 *
 * What it does, all computed from what it holds and what is written to it:
 * - advertise() hands the scan callbacks recorded by ShadowBluetoothAdapter.startLeScan a record
 *   under the name "T1": 7 leading bytes (flags, manufacturer data header), then serial (16 ASCII,
 *   00-padded), temperature (tenths of °C, signed 16-bit big-endian), battery %, alarm (derived
 *   from temperature and limits), status; the layout BluetoothDataParser documents.
 * - when the app calls connectGatt for its address it offers service fff0 with fff1..fffc, fff4
 *   being notify-only with a CCC descriptor, fff5 write-only, the others read/write. The link comes
 *   up CONNECT_DELAY_MS later on the main looper. It wraps the app's gatt callback to see writes,
 *   reads and the CCC write; callbacks reach the app posted on the main looper, as on a phone they
 *   arrive later than the call (and none arrive once the app closed the gatt).
 * - reads answer: fff1/fff2 company name halves, fff7/fff8 product halves, fff9/fffa/fffb origin
 *   thirds (20 bytes each); fffc config (11 bytes, BluetoothDataParser layout); fff3 clock
 *   yy MM dd HH mm ss 08 + CRC low first; fff6 3 version bytes + 15-char serial + CRC low first.
 * - writes change them; clock and serial writes are taken only when their CRC-16 is right; the
 *   written serial becomes the advertised one.
 * - fff5 commands, answered on fff4 only while notifications are enabled by the CCC write:
 *   "02" the sample count (two bytes, low first), "01" the samples (signed 16-bit, low byte first,
 *   SAMPLES_PER_PACKET per notification, PACKET_GAP_MS apart), "03" stops sending.
 * - dropLink() drops the link as if the logger went away; the app may connect again.
 */
public class LoggerStandIn {

    public static final String NAME = "T1";
    public static final int SAMPLES_PER_PACKET = 10;
    public static final long PACKET_GAP_MS = 20;
    public static final long CONNECT_DELAY_MS = 100;

    private static final UUID SERVICE_UUID = uuid("fff0");
    private static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte[] VERSION = {0x01, 0x00, 0x02};
    /**
     * The signal strength is fixed at -60 for every advertisement, unlike a real radio link, where
     * each scan result carries a measured RSSI that varies with distance.
     */
    private static final int RSSI = -60;
    private static final DateTimeFormatter CLOCK_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private final String address;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());

    // what the logger holds
    private String serial;
    private int temp;
    private int battery = 80;
    private int status;
    private final int[] samples;
    private int interval = 1;
    private int delay = 0;
    private int timeZone = 0;
    private boolean readStop = false;
    private boolean recordMode = false;
    private int lowTemp = 100;
    private int highTemp = 300;
    private final byte[] company = new byte[40];
    private final byte[] product = new byte[40];
    private final byte[] origin = new byte[60];
    private LocalDateTime clockBase;
    private long clockSetAt;

    // the current link and what was written over it
    private Link link;
    private boolean notifyEnabled;
    private Runnable sending;
    private Runnable advertising;
    private int connectionCount;
    private final List<String> writes = new ArrayList<>();

    /**
     * A logger at this address. Call it inside a Robolectric test (it registers with the shadow of
     * the adapter's device for that address). temp in tenths of °C; status 0 not recording,
     * 1 delayed, 2 recording, 3 stopped; samples in tenths of °C, oldest first.
     */
    public LoggerStandIn(String address, String serial, int temp, int status, int... samples) {
        this.address = address;
        this.serial = serial;
        this.temp = temp;
        this.status = status;
        this.samples = samples == null ? new int[0] : samples.clone();
        setClock(LocalDateTime.now().format(CLOCK_FORMAT));
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    // ---- advertising ----

    /**
     * Sends one advertisement to every scan callback the adapter holds now.
     */
    public void advertise() {
        byte[] record = scanRecord();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, RSSI, record);
        }
    }

    /**
     * Advertises now and then every periodMs on the main looper until stopAdvertising().
     */
    public void startAdvertising(final long periodMs) {
        stopAdvertising();
        advertising = new Runnable() {
            @Override
            public void run() {
                advertise();
                handler.postDelayed(this, periodMs);
            }
        };
        advertising.run();
    }

    public void stopAdvertising() {
        if (advertising != null) {
            handler.removeCallbacks(advertising);
            advertising = null;
        }
    }

    /**
     * The scan record: 02 01 06 (flags), 18 FF FF FF (manufacturer data, test company id), then
     * the 21 data bytes; zero-padded to 62 bytes as a phone reports it.
     */
    public byte[] scanRecord() {
        byte[] record = new byte[62];
        byte[] head = {0x02, 0x01, 0x06, 0x18, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        System.arraycopy(head, 0, record, 0, head.length);
        byte[] sn = serial.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(sn, 0, record, 7, Math.min(16, sn.length));
        record[23] = (byte) (temp >> 8);
        record[24] = (byte) temp;
        record[25] = (byte) battery;
        record[26] = (byte) getAlarm();
        record[27] = (byte) status;
        return record;
    }

    // ---- the link ----

    /**
     * Drops the current link as a logger going out of range does; the app sees a disconnect.
     */
    public void dropLink() {
        stopSending();
        if (link != null && link.shadow.isConnected()) {
            link.shadow.notifyDisconnection(address);
        }
    }

    private void onNewGatt(BluetoothGatt gatt) {
        stopSending();
        final Link newLink = new Link(gatt);
        link = newLink;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!newLink.shadow.isClosed() && !newLink.shadow.isConnected()) {
                    newLink.shadow.notifyConnection(address);
                }
            }
        }, CONNECT_DELAY_MS);
    }

    /**
     * One gatt the app opened: its service, and the wrapper between the shadow and the app's
     * callback.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic fff4;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
            shadow.setGattCallback(this);

            BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic notify = null;
            for (int i = 1; i <= 12; i++) {
                String id = "fff" + Integer.toHexString(i);
                BluetoothGattCharacteristic ch;
                if (id.equals("fff4")) {
                    ch = new BluetoothGattCharacteristic(uuid(id), BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                            BluetoothGattCharacteristic.PERMISSION_READ);
                    BluetoothGattDescriptor ccc = new BluetoothGattDescriptor(CCC_UUID,
                            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
                    ccc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    ch.addDescriptor(ccc);
                    ch.setValue(new byte[0]);
                    notify = ch;
                } else if (id.equals("fff5")) {
                    ch = new BluetoothGattCharacteristic(uuid(id), BluetoothGattCharacteristic.PROPERTY_WRITE,
                            BluetoothGattCharacteristic.PERMISSION_WRITE);
                    ch.setValue(new byte[]{0});
                } else {
                    ch = new BluetoothGattCharacteristic(uuid(id),
                            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                    // the shadow answers no read of a characteristic without a value
                    ch.setValue(answer(id));
                }
                service.addCharacteristic(ch);
            }
            fff4 = notify;
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(fff4);
        }

        // delivers to the app later on the main looper, unless the app closed the gatt by then
        private void post(final Runnable toApp) {
            // Every callback here reaches the app on the main looper. Real Android delivers
            // BluetoothGattCallback calls on a binder thread unless a handler was passed to
            // connectGatt, so code that touches the UI from them passes here but may fail on a
            // phone.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!shadow.isClosed()) {
                        toApp.run();
                    }
                }
            });
        }

        private boolean up() {
            return link == this && shadow.isConnected();
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            if (link == this) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    connectionCount++;
                    notifyEnabled = false;
                } else {
                    stopSending();
                }
            }
            post(new Runnable() {
                @Override
                public void run() {
                    app.onConnectionStateChange(g, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    app.onServicesDiscovered(g, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
            if (!up()) {
                return;
            }
            if (descriptor.getUuid().equals(CCC_UUID) && descriptor.getCharacteristic() == fff4) {
                notifyEnabled = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    app.onDescriptorWrite(g, descriptor, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic ch, final int status) {
            if (!up()) {
                return;
            }
            received(shortId(ch), ch.getValue());
            post(new Runnable() {
                @Override
                public void run() {
                    app.onCharacteristicWrite(g, ch, status);
                }
            });
        }

        // SDK 33 and later
        @Override
        public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic ch, byte[] value, final int status) {
            if (!up()) {
                return;
            }
            final byte[] answer = answer(shortId(ch));
            post(new Runnable() {
                @Override
                public void run() {
                    ch.setValue(answer);
                    app.onCharacteristicRead(g, ch, answer, status);
                }
            });
        }

        // before SDK 33
        @Override
        public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic ch, final int status) {
            if (!up()) {
                return;
            }
            final byte[] answer = answer(shortId(ch));
            post(new Runnable() {
                @Override
                public void run() {
                    ch.setValue(answer);
                    app.onCharacteristicRead(g, ch, status);
                }
            });
        }

        // one notification on fff4, from the main looper
        void notifyApp(byte[] value) {
            // Notifications depend only on the CCC descriptor value the app wrote. Real Android
            // also needs BluetoothGatt.setCharacteristicNotification on the phone before it
            // delivers onCharacteristicChanged. An app that only writes the descriptor gets
            // samples here but none on a phone.
            if (!up() || !notifyEnabled || shadow.isClosed()) {
                return;
            }
            fff4.setValue(value);
            if (Build.VERSION.SDK_INT >= 33) {
                app.onCharacteristicChanged(gatt, fff4, value);
            } else {
                app.onCharacteristicChanged(gatt, fff4);
            }
        }
    }

    // ---- what reads answer and what writes do ----

    private byte[] answer(String id) {
        switch (id) {
            case "fff1":
                return Arrays.copyOfRange(company, 0, 20);
            case "fff2":
                return Arrays.copyOfRange(company, 20, 40);
            case "fff7":
                return Arrays.copyOfRange(product, 0, 20);
            case "fff8":
                return Arrays.copyOfRange(product, 20, 40);
            case "fff9":
                return Arrays.copyOfRange(origin, 0, 20);
            case "fffa":
                return Arrays.copyOfRange(origin, 20, 40);
            case "fffb":
                return Arrays.copyOfRange(origin, 40, 60);
            case "fffc":
                return configBytes();
            case "fff3":
                return withCrc(clockBytes());
            case "fff6":
                return withCrc(versionAndSerial());
            default:
                return new byte[0];
        }
    }

    private void received(String id, byte[] value) {
        if (value == null) {
            value = new byte[0];
        }
        writes.add(id + ":" + SimpleTools.bytesToHex(value));
        switch (id) {
            case "fff1":
                store(value, company, 0);
                break;
            case "fff2":
                store(value, company, 20);
                break;
            case "fff7":
                store(value, product, 0);
                break;
            case "fff8":
                store(value, product, 20);
                break;
            case "fff9":
                store(value, origin, 0);
                break;
            case "fffa":
                store(value, origin, 20);
                break;
            case "fffb":
                store(value, origin, 40);
                break;
            case "fffc":
                if (value.length >= 11) {
                    interval = u16(value, 0);
                    delay = u16(value, 2);
                    timeZone = value[4];
                    readStop = value[5] == 1;
                    recordMode = value[6] == 1;
                    lowTemp = s16(value, 7);
                    highTemp = s16(value, 9);
                }
                break;
            case "fff3":
                // yy MM dd HH mm ss 08 crcLow crcHigh
                if (value.length >= 9 && crcOk(value, 7)) {
                    clockBase = LocalDateTime.of(2000 + (value[0] & 0xFF), value[1] & 0xFF, value[2] & 0xFF,
                            value[3] & 0xFF, value[4] & 0xFF, value[5] & 0xFF);
                    clockSetAt = SystemClock.elapsedRealtime();
                }
                break;
            case "fff6":
                // 3 version bytes, 15 serial chars, crcLow crcHigh
                if (value.length >= 20 && crcOk(value, 18)) {
                    serial = new String(value, 3, 15, StandardCharsets.US_ASCII).trim();
                }
                break;
            case "fff5":
                if (value.length >= 1) {
                    command(value[0]);
                }
                break;
            default:
                break;
        }
    }

    private void command(byte code) {
        if (code == 0x02) {
            stopSending();
            final int count = samples.length;
            send(new Runnable() {
                @Override
                public void run() {
                    sending = null;
                    notifyApp(new byte[]{(byte) count, (byte) (count >> 8)});
                }
            }, 0);
        } else if (code == 0x01) {
            stopSending();
            sendPacket(0);
        } else if (code == 0x03) {
            stopSending();
        }
    }

    private void sendPacket(final int from) {
        if (from >= samples.length) {
            sending = null;
            return;
        }
        send(new Runnable() {
            @Override
            public void run() {
                int n = Math.min(SAMPLES_PER_PACKET, samples.length - from);
                byte[] packet = new byte[n * 2];
                for (int i = 0; i < n; i++) {
                    int v = samples[from + i];
                    packet[i * 2] = (byte) v;
                    packet[i * 2 + 1] = (byte) (v >> 8);
                }
                notifyApp(packet);
                sendPacket(from + n);
            }
        }, from == 0 ? 0 : PACKET_GAP_MS);
    }

    private void send(Runnable r, long delayMs) {
        sending = r;
        handler.postDelayed(r, delayMs);
    }

    private void stopSending() {
        if (sending != null) {
            handler.removeCallbacks(sending);
            sending = null;
        }
    }

    private void notifyApp(byte[] value) {
        if (link != null) {
            link.notifyApp(value);
        }
    }

    private byte[] configBytes() {
        return new byte[]{
                (byte) (interval >> 8), (byte) interval,
                (byte) (delay >> 8), (byte) delay,
                (byte) timeZone,
                (byte) (readStop ? 1 : 0),
                (byte) (recordMode ? 1 : 0),
                (byte) (lowTemp >> 8), (byte) lowTemp,
                (byte) (highTemp >> 8), (byte) highTemp};
    }

    private LocalDateTime clockNow() {
        return clockBase.plusSeconds((SystemClock.elapsedRealtime() - clockSetAt) / 1000);
    }

    private byte[] clockBytes() {
        LocalDateTime t = clockNow();
        return new byte[]{(byte) (t.getYear() % 100), (byte) t.getMonthValue(), (byte) t.getDayOfMonth(),
                (byte) t.getHour(), (byte) t.getMinute(), (byte) t.getSecond(), 0x08};
    }

    // version bytes and the serial as 15 chars, left-padded with '0' as the app writes it
    private byte[] versionAndSerial() {
        String sn = serial;
        while (sn.length() < 15) {
            sn = "0" + sn;
        }
        byte[] out = new byte[18];
        System.arraycopy(VERSION, 0, out, 0, 3);
        System.arraycopy(sn.substring(0, 15).getBytes(StandardCharsets.US_ASCII), 0, out, 3, 15);
        return out;
    }

    // ---- state for the tests ----

    public String getAddress() {
        return address;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getSerial() {
        return serial;
    }

    public int getTemp() {
        return temp;
    }

    public void setTemp(int temp) {
        this.temp = temp;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * 1 at or above the high limit, 2 at or below the low limit, else 0.
     */
    public int getAlarm() {
        if (temp >= highTemp) {
            return 1;
        }
        if (temp <= lowTemp) {
            return 2;
        }
        return 0;
    }

    public int[] getSamples() {
        return samples.clone();
    }

    /**
     * Sets the names as the logger stores them: UTF-8, zero-padded to 40, 40 and 60 bytes.
     */
    public void setNames(String companyName, String productName, String placeOrigin) {
        fill(companyName, company);
        fill(productName, product);
        fill(placeOrigin, origin);
    }

    public String getCompanyName() {
        return text(company);
    }

    public String getProductName() {
        return text(product);
    }

    public String getPlaceOrigin() {
        return text(origin);
    }

    public void setConfig(int interval, int delay, int timeZone, boolean readStop, boolean recordMode, int lowTemp, int highTemp) {
        this.interval = interval;
        this.delay = delay;
        this.timeZone = timeZone;
        this.readStop = readStop;
        this.recordMode = recordMode;
        this.lowTemp = lowTemp;
        this.highTemp = highTemp;
    }

    public int getInterval() {
        return interval;
    }

    public int getDelay() {
        return delay;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public boolean isReadStop() {
        return readStop;
    }

    public boolean isRecordMode() {
        return recordMode;
    }

    public int getLowTemp() {
        return lowTemp;
    }

    public int getHighTemp() {
        return highTemp;
    }

    /**
     * Sets the logger's clock ("yyyyMMddHHmmss"); it then runs with the looper's clock.
     */
    public void setClock(String yyyyMMddHHmmss) {
        clockBase = LocalDateTime.parse(yyyyMMddHHmmss, CLOCK_FORMAT);
        clockSetAt = SystemClock.elapsedRealtime();
    }

    /**
     * The clock now, "yyyyMMddHHmmss".
     */
    public String getClock() {
        return clockNow().format(CLOCK_FORMAT);
    }

    /**
     * Every write taken over a link, in order, as "fff5:02" (short uuid, colon, upper-case hex).
     */
    public List<String> getWrites() {
        return new ArrayList<>(writes);
    }

    /**
     * The last value written to a characteristic ("fff1".."fffc"), or null.
     */
    public byte[] getLastWritten(String shortUuid) {
        for (int i = writes.size() - 1; i >= 0; i--) {
            String w = writes.get(i);
            if (w.startsWith(shortUuid + ":")) {
                return SimpleTools.hexStringToBytes(w.substring(shortUuid.length() + 1));
            }
        }
        return null;
    }

    /**
     * True while the app holds an open link to it.
     */
    public boolean isConnected() {
        return link != null && link.up();
    }

    /**
     * How many times a link came up.
     */
    public int getConnectionCount() {
        return connectionCount;
    }

    public boolean isNotifying() {
        return notifyEnabled;
    }

    // ---- bytes ----

    public static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    private static String shortId(BluetoothGattCharacteristic ch) {
        return ch.getUuid().toString().substring(4, 8);
    }

    private static void store(byte[] value, byte[] into, int offset) {
        Arrays.fill(into, offset, offset + 20, (byte) 0);
        System.arraycopy(value, 0, into, offset, Math.min(20, value.length));
    }

    private static void fill(String text, byte[] into) {
        Arrays.fill(into, (byte) 0);
        byte[] b = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(b, 0, into, 0, Math.min(into.length, b.length));
    }

    private static String text(byte[] b) {
        int end = b.length;
        while (end > 0 && b[end - 1] == 0) {
            end--;
        }
        return new String(b, 0, end, StandardCharsets.UTF_8).trim();
    }

    private static int u16(byte[] b, int i) {
        return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
    }

    private static int s16(byte[] b, int i) {
        return (short) u16(b, i);
    }

    private static boolean crcOk(byte[] value, int length) {
        int crc = CRC16.calcCrc16(Arrays.copyOf(value, length));
        return (value[length] & 0xFF) == (crc & 0xFF) && (value[length + 1] & 0xFF) == ((crc >> 8) & 0xFF);
    }

    private static byte[] withCrc(byte[] data) {
        int crc = CRC16.calcCrc16(data);
        byte[] out = Arrays.copyOf(data, data.length + 2);
        out[data.length] = (byte) crc;
        out[data.length + 1] = (byte) (crc >> 8);
        return out;
    }
}
