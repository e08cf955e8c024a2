/*
 * Turns a raw BLE advertising buffer into a device record. newDevice splits the buffer into
 * length-type-value records and requires a name record. It then reads the payload either from a
 * 0x16 record paired with a 0xff record or from a lone 0xff record. setDeviceInfo decodes the
 * fixed head bytes common to both layouts; later bytes depend on bleVersion. Input that does not
 * match, including buffers too short for the indexes read, yields null rather than an exception.
 * Parcelling carries every field, with iconFlag kept nullable.
 */
package com.welrerio.hagallbjarkan.device;

import android.bluetooth.le.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.welrerio.hagallbjarkan.utils.ConvertUtil;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ZGHBDevice extends BaseDevice {
    /**
     * 设备的名字
     */
    private String deviceName;

    /**
     * 厂商数据段中的STA
     */
    private int sta;

    /**
     * 厂商代
     */
    private int manufacturer;

    /**
     * 蓝牙的版本号
     */
    private int bleVersion;

    /**
     * 产品ID
     */
    private int productId;

    /**
     * 固件版本
     */
    private int firmwareVer;


    /**
     * LED 版本
     */
    private int ledVersion;

    /**
     * 校验标志 (bit0-1)
     */
    private int checkKeyFlag;

    /**
     * 固件标志 (bit0-4)
     */
    private int firmwareFlag;

    /**
     * 设备状态
     */
    private byte[] state;
    /**
     * Rfu
     */
    private byte[] rfu;

    /**
     * 图标标志
     */
     private Integer iconFlag;

    /**
     * Copies every field from another device. setScanResult runs first and resets the address and
     * timestamp from the scan, so setMacAddress must follow it to keep the other device's address.
     * The state and rfu arrays are shared, not copied.
     */
    public void setZGHBDevice(ZGHBDevice device) {
        setScanResult(device.getResult());
        setMacAddress(device.getMacAddress());
        setStatus(device.isStatus());
        deviceName = device.getDeviceName();
        sta = device.getSta();
        manufacturer = device.getManufacturer();
        bleVersion = device.getBleVersion();
        productId = device.getProductId();
        firmwareVer = device.getFirmwareVer();
        ledVersion = device.getLedVersion();
        checkKeyFlag = device.getCheckKeyFlag();
        firmwareFlag = device.getFirmwareFlag();
        state = device.getState();
        rfu = device.getRfu();

        iconFlag = device.getIconFlag();
    }

    public ZGHBDevice(ScanResult result) {
        super(result);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getSta() {
        return sta;
    }

    public void setSta(int sta) {
        this.sta = sta;
    }

    public int getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(int manufacturer) {
        this.manufacturer = manufacturer;
    }

    public int getBleVersion() {
        return bleVersion;
    }

    public void setBleVersion(int bleVersion) {
        this.bleVersion = bleVersion;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getFirmwareVer() {
        return firmwareVer;
    }

    public void setFirmwareVer(int firmwareVer) {
        this.firmwareVer = firmwareVer;
    }

    public int getLedVersion() {
        return ledVersion;
    }

    public void setLedVersion(int ledVersion) {
        this.ledVersion = ledVersion;
    }

    public int getCheckKeyFlag() {
        return checkKeyFlag;
    }

    public void setCheckKeyFlag(int checkKeyFlag) {
        this.checkKeyFlag = checkKeyFlag;
    }

    public int getFirmwareFlag() {
        return firmwareFlag;
    }

    public void setFirmwareFlag(int firmwareFlag) {
        this.firmwareFlag = firmwareFlag;
    }

    public byte[] getState() {
        return state;
    }

    public void setState(byte[] state) {
        this.state = state;
    }

    public byte[] getRfu() {
        return rfu;
    }

    public void setRfu(byte[] rfu) {
        this.rfu = rfu;
    }

    public Integer getIconFlag() {
        return iconFlag;
    }

    public void setIconFlag(int iconFlag) {
        this.iconFlag = iconFlag;
    }

    @Override
    public String toString() {
        return "ZGHBDevice{" +
                "deviceName='" + deviceName + '\'' +
                ", sta=" + sta +
                ", manufacturer=" + manufacturer +
                ", bleVersion=" + bleVersion +
                ", productId=" + productId +
                ", firmwareVer=" + firmwareVer +
                ", ledVersion=" + ledVersion +
                ", checkKeyFlag=" + checkKeyFlag +
                ", firmwareFlag=" + firmwareFlag +
                ", state=" + Arrays.toString(state) +
                ", rfu=" + Arrays.toString(rfu) +
                ", iconFlag=" + iconFlag +
                '}';
    }

    private static final String TAG = ZGHBDevice.class.getName();

    /**
     * 设备名称的 ad type
     */
    private static final int NAME_AD_TYPE = 0x09;

    /**
     * Decodes the payload head: byte 0 is sta and byte 3 is bleVersion. Bytes 4–9 become the MAC
     * string, replacing the scan address. Bytes 10–11 are a big-endian productId, so 0x01,0x2A
     * gives 0x012A. Byte 12 is firmwareVer and byte 13 is ledVersion. The caller must pass at
     * least 14 bytes.
     */
    private static void setDeviceInfo(ZGHBDevice device, String deviceName, int manufacturer, byte[] data) {
       device.setDeviceName(deviceName);
       device.setSta(data[0] & 0xff);
       device.setManufacturer(manufacturer);
       device.setBleVersion(data[3] & 0xff);
       device.setMacAddress(ConvertUtil.byte2HexStr(new byte[] {data[4], data[5], data[6], data[7], data[8], data[9]}, 6));
       device.setProductId(((data[10] & 0xff) << 8)| (data[11] & 0xff));
       device.setFirmwareVer(data[12] & 0xff);
       device.setLedVersion(data[13] & 0xff);
       // From bleVersion 6, byte 14 shifted right by 2 becomes the high byte of firmwareVer. With
       // data[14] 0x08 and data[12] 0x15, that is 0x02 << 8 | 0x15 = 0x0215.
       if (device.getBleVersion() >=6 && data.length >= 15) {
           device.setFirmwareVer((data[12] & 0xff) | (data[14] & 0xff) >> 2 << 8);
       }
    }


    /**
     * Accepts a payload only when byte 1 is 0x5A and returns bytes 1–2 as a big-endian value, so
     * byte 2 of 0x03 gives 0x5A03. Otherwise it returns -1.
     */
    private static int getManufacturer(byte[] data) {
        if ((data[1] & 0xff) != 0x5A) {
            return -1;
        }
        return ((data[1] & 0xff) << 8 )| (data[2] & 0xff);
    }


    /**
     * types and datas are filled in step, so the first matching index here also selects the
     * record's value.
     */
    private static int getIndex(List<Integer> types, int adType) {
        for (int i=0; i < types.size(); i++) {
            if (types.get(i) == adType) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Uses the first 0x09 record, decoded with the platform default charset. Without one, the name
     * is left unchanged.
     */
    private static void setDeviceName(List<Integer> types, List<byte[]> datas, ZGHBDevice device) {
        int index = getIndex(types, NAME_AD_TYPE);
        if (index != -1) {
            byte[] data = datas.get(index);
            device.setDeviceName(new String(data));
        }
    }

    /**
     * 解析厂商、ad数据 设置到 ZGHBDevice对象中
     * @param data byte数组的 厂商值加 ad 的数据
     * @param result 搜索到设备的原始数据
     * @return ZGHBDevice
     */
    public static ZGHBDevice newDevice(byte[] data, ScanResult result) {
        if (data == null || data.length < 32) {
            return null;
        }

        try {
            List<Integer> types = new LinkedList<>();
            List<byte[]> datas = new LinkedList<>();
            int i = 0;
            while (true) {
                // A record is a length byte counting the type byte plus the value, then the type,
                // then length − 1 value bytes; a zero length ends the list. Example: 05 09 41 42
                // 43 44 stores type 0x09 with value "ABCD" and moves i from 0 to 6.
                int length = data[i] & 0xff;
                if (length == 0x00) {
                    break;
                }
                int type = data[i+1] & 0xff;
                byte[] value = new byte[length - 1];
                System.arraycopy(data, i + 2, value, 0, length - 1);
                types.add(type);
                datas.add(value);

                i = length + i + 1;
                // A length that runs past the buffer makes arraycopy or the next read throw, and
                // the catch turns that into null.
                if (i == data.length) {
                    break;
                }
            }
            // 校验 类型和数据的记录行数是否相同
            int typeLength = types.size();
            int dataLength = datas.size();

            // 校验 是否存在设备的名称
            if (getIndex(types, NAME_AD_TYPE) == -1) {
                return null;
            }

            if (typeLength != dataLength) {
                return null;
            }


            // In the first layout, a 0x16 record of length 16 or 29 carries the head bytes and a
            // 0xff record carries the state. A 0x16 record without a 0xff record is rejected.
            if (types.contains(0x16)) {
                if (types.contains(0xff)) {
                    byte[] serviceData = datas.get(getIndex(types, 0x16));
                    byte[] manufacturerData = datas.get(getIndex(types, 0xff));
                    // Any other 0x16 length falls through to the final return null.
                    if (serviceData.length == 16 || serviceData.length == 29) {
                        // Both records must pass the 0x5A check; the manufacturer value comes from
                        // the 0x16 record.
                        int m = getManufacturer(serviceData);
                        int m2 = getManufacturer(manufacturerData);
                        if (m == -1 || m2 == -1) {
                            return null;
                        }
                        ZGHBDevice device = new ZGHBDevice(result);
                        // The scan's name is set here and later overwritten by the 0x09 record's
                        // text.
                        setDeviceInfo(device, result.getDevice().getName(), m, serviceData);
                        if (device.getBleVersion() >= 5) {
                            // From bleVersion 5, the low 2 bits of byte 14 and the low 5 bits of
                            // byte 15 are the flags. For example, 0xA6 and 0xE5 give 2 and 5.
                            device.setCheckKeyFlag(serviceData[14] & 0x03);
                            device.setFirmwareFlag(serviceData[15] & 0x1f);
                            if (device.getBleVersion() >= 7) {
                                // 7 之后的版本 只取3-26
                                byte[] state = new byte[24];
                                System.arraycopy(manufacturerData, 3, state, 0, 24);
                                device.setState(state);
                                if (manufacturerData.length >= 29) {
                                    // The byte is widened with its sign, so 0xFF is stored as -1.
                                    device.setIconFlag(manufacturerData[manufacturerData.length - 1]);
                                }
                            } else {
                                // Below version 7, state is everything after the first 3 bytes of
                                // the 0xff record. Below version 5, no state is set.
                                byte[] state = new byte[manufacturerData.length - 3];
                                System.arraycopy(manufacturerData, 3, state, 0, state.length);
                                device.setState(state);
                            }
                        }
                        // 设置名字
                        setDeviceName(types, datas, device);
                        return device;
                    }
                } else {
                    return null;
                }
            } else if (types.contains(0xff)){
                // 包含厂商的数据，获取数据到对象中
                int index = getIndex(types, 0xff);
                if (index == -1) {
                    return null;
                }
                byte[] manufacturerData = datas.get(index);
                // A lone 0xff record must hold exactly 29 bytes.
                if (manufacturerData.length == 29) {
                    int m = getManufacturer(manufacturerData);
                    if (m == -1) {
                        return null;
                    }
                    ZGHBDevice device = new ZGHBDevice(result);
                    setDeviceInfo(device, result.getDevice().getName(), m, manufacturerData);
                    if (device.getBleVersion() >= 5) {
                        device.setCheckKeyFlag(manufacturerData[14] & 0x03);
                        device.setFirmwareFlag(manufacturerData[15] & 0x1f);
                        // From version 5, bytes 16–26 are the 11 state bytes and bytes 27–28 are
                        // rfu.
                        byte[] state = new byte[11];
                        System.arraycopy(manufacturerData, 16, state, 0, 11);
                        device.setState(state);
                        byte[] rfu = {manufacturerData[27], manufacturerData[28]};
                        device.setRfu(rfu);
                    } else {
                        // Before version 5, bytes 16–28 (13 bytes) all go to rfu and state stays
                        // null.
                        byte[] rfu = new byte[manufacturerData.length - 16];
                        System.arraycopy(manufacturerData, 16, rfu, 0, manufacturerData.length - 16);
                        device.setRfu(rfu);
                    }
                    setDeviceName(types, datas, device);
                    return device;
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Reads the base fields first and then this class's fields, in writeToParcel order. The marker
     * byte says whether an iconFlag int follows.
     */
    protected ZGHBDevice(Parcel in) {
        super(in);
        deviceName = in.readString();
        sta = in.readInt();
        manufacturer = in.readInt();
        bleVersion = in.readInt();
        productId = in.readInt();
        firmwareVer = in.readInt();
        ledVersion = in.readInt();
        checkKeyFlag = in.readInt();
        firmwareFlag = in.readInt();
        state = in.createByteArray();
        rfu = in.createByteArray();

        if (in.readByte() != 0) {
            iconFlag = in.readInt();
        } else {
            iconFlag = null;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(deviceName);
        dest.writeInt(sta);
        dest.writeInt(manufacturer);
        dest.writeInt(bleVersion);
        dest.writeInt(productId);
        dest.writeInt(firmwareVer);
        dest.writeInt(ledVersion);
        dest.writeInt(checkKeyFlag);
        dest.writeInt(firmwareFlag);
        dest.writeByteArray(state);
        dest.writeByteArray(rfu);
        // Parcel has no nullable int, so a 0 or 1 marker byte records whether iconFlag is null.
        if (iconFlag == null) {
            dest.writeByte((byte)0x00);
        } else {
            dest.writeByte((byte)0x01);
            dest.writeInt(iconFlag);
        }
    }

 /**
  * This CREATOR hides BaseDevice's, so unparcelling a ZGHBDevice rebuilds the subclass with all
  * its fields.
  */
 public static final Parcelable.Creator<ZGHBDevice> CREATOR = new Parcelable.Creator<ZGHBDevice>() {
     @Override
     public ZGHBDevice createFromParcel(Parcel in) {
         return new ZGHBDevice(in);
     }

     @Override
     public ZGHBDevice[] newArray(int size) {
         return new ZGHBDevice[size];
     }
 };

    @Override
    public int describeContents() {
        return 0;
    }

}
