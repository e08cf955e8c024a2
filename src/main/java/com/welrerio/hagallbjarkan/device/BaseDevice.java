/*
 * Holds what the app knows about one scanned BLE device: its latest ScanResult, MAC address,
 * last-seen time and connection status. It can travel between components as a Parcelable.
 * setScanResult is the single point that refreshes the scan data and the timestamp, and
 * setMacAddress can later replace the address taken from the scan.
 */
package com.welrerio.hagallbjarkan.device;

import android.bluetooth.le.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.lifecycle.LifecycleObserver;

public class BaseDevice implements LifecycleObserver, Cloneable, Parcelable {

    /**
     *  设备连接状态
     */
    protected Status status = Status.DISCONNECT;

    /**
     *  设备扫描的时间
     */
    private long lastTime;

    /**
     * 设备扫描的原始数据
     */
    private ScanResult result;

    /**
     * 设备的Mac
     */
    private String macAddress;


    /**
     * result must not be null, since setScanResult reads its device address immediately.
     */
    public BaseDevice(ScanResult result) {
        super();
        setScanResult(result);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. status is never parcelled, so a
     * restored device starts as DISCONNECT.
     */
    protected BaseDevice(Parcel in) {
        lastTime = in.readLong();
        result = in.readParcelable(ScanResult.class.getClassLoader());
        macAddress = in.readString();
    }

    public static final Creator<BaseDevice> CREATOR = new Creator<BaseDevice>() {
        @Override
        public BaseDevice createFromParcel(Parcel in) {
            return new BaseDevice(in);
        }

        @Override
        public BaseDevice[] newArray(int size) {
            return new BaseDevice[size];
        }
    };

    /**
     * 设置设备扫描到的数据，蓝牙的实例
     * @param result 扫描结果
     */
    public void setScanResult(ScanResult result) {
        // Each call overwrites macAddress with the scan address and stamps lastTime with the
        // current time. This undoes any earlier setMacAddress.
        this.result = result;
        this.macAddress = result.getDevice().getAddress();
        this.lastTime = System.currentTimeMillis();
    }

    /**
     * 设置蓝牙设备的mac，但是在初始化蓝牙的时候通过ScanResult初始化
     * 所以在没有设置ScanResult 之前可以通过这个指定
     * @param macAddress
     */
    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * 获取设备在扫描时的mac
     * @return
     */
    public String getMacAddress() {
        return macAddress;
    }

    /**
     * 获取设备扫描的结果
     * @return
     */
    public ScanResult getResult() {
        return result;
    }

    public Status isStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * 获取设备最后一次扫描到时间
     * @return
     */
    public long getLastTime() {
        return lastTime;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone is shallow, so the copy shares the same ScanResult instance.
        return super.clone();
    }

    @Override
    public String toString() {
        return "BaseDevice{" +
                "status=" + status +
                ", macAddress='" + macAddress + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(lastTime);
        dest.writeParcelable(result, flags);
        dest.writeString(macAddress);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
