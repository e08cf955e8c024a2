/*
 * Turns a frame of 16-bit PCM bytes into frequencyCount spectrum values in 0..1. makeFftData
 * chains conversion to doubles and an FFT, then A-weighting per bin, peak picking in log-spaced
 * bands, a 7-tap smoothing kernel, and exponential smoothing against spectrumBuffer. Normalisation
 * against at least 255 comes last, with the weakest bands dropped. Because spectrumBuffer carries
 * state between calls, one instance should serve one continuous stream.
 */
package com.welrerio.welrerio_microphone.plugin;

import com.welrerio.welrerio_microphone.plugin.utils.ByteUtils;
import com.welrerio.welrerio_microphone.plugin.utils.NetUtils;

import java.util.ArrayList;
import java.util.List;

public class FftFactory {

    // 八度音阶
    private List<BandsInfo> bands;
    // Y轴总高度
    private double amplitudeLevel;
    // 频率带
    private int frequencyBands;
    // 频率与权重映射
    private double[] aWeights;
    // 频谱
    private double[] spectrumBuffer;
    // 输出的频率数量
    private int frequencyCount;
    // 频谱平滑度
    private double spectrumSmooth;
    // 模式
    private Level level = Level.Original;

    /**
     * Twice as many analysis bands as outputs are built, so newFftData can later discard the
     * weakest half. The smoothing factor starts at 0.5 and band peaks are multiplied by 5.
     */
    FftFactory(int micCounts) {
        frequencyCount = micCounts;
        spectrumSmooth = 0.5;
        frequencyBands = frequencyCount * 2;
        amplitudeLevel = 5;
        aWeights = createFrequencyWeights();
        bands = new ArrayList<>();
        initBands();
    }

    //初始化变量
    private void initBands() {
        spectrumBuffer = new double[frequencyBands];
        // The range 100 Hz to 100·180 = 18000 Hz is split into frequencyBands equal steps on a
        // log2 scale. With 16 bands each step is 2^0.468 ≈ 1.383, so the first band is 100–138.3
        // Hz.
        double biv = Math.log(180.0) / Math.log(2.0);
        double t = biv / frequencyBands;
        BandsInfo bandInfo = new BandsInfo(100.0, 0);
        for (int i = 0; i < frequencyBands; i++) {
            double biv2 = bandInfo.lowerFrequency * Math.pow(2, t);
            bandInfo.upperFrequency = i == frequencyBands
                    ? 18000
                    : biv2;
            bands.add(new BandsInfo(bandInfo.lowerFrequency, bandInfo.upperFrequency));
            bandInfo.lowerFrequency = biv2;
            spectrumBuffer[i] = 0;
        }
    }

    //创建频率与权重映射
    private double[] createFrequencyWeights() {
        // 1024 bins evenly span 0–22050 Hz, each 21.533203125 Hz wide, which is the width
        // findMaxAmplitude uses.
        int length = 1024;
        double[] weights;
        double[] frequencies = new double[length];

        for (int i = 0; i < length; i++) {
            frequencies[i] = i * 1.0 * 22050 / length;
            // This holds f², so the powers below are built from squares. Bin 0 has f = 0 and gets
            // weight 0, which removes DC.
            frequencies[i] = frequencies[i] * frequencies[i];
        }
        double constant1 = Math.pow(12194.217, 2);
        double constant2 = Math.pow(20.598997, 2);
        double constant3 = Math.pow(107.65265, 2);
        double constant4 = Math.pow(737.86223, 2);
        double[] vl1 = new double[length];
        double[] vl2 = new double[length];
        double[] vl3 = new double[length];
        weights = new double[length];
        // This is the magnitude form of the A-weighting curve named in analyzeFft, f⁴·c1 over the
        // product of pole terms, with the 1.2589 factor applied as written.
        for (int i = 0; i < length; i++) {
            vl1[i] = frequencies[i] * constant1;
            vl1[i] = vl1[i] * frequencies[i];

            vl2[i] = (frequencies[i] + constant2) *
                    Math.sqrt(((frequencies[i] + constant3) *
                            (frequencies[i] + constant4)));
            vl2[i] = vl2[i] * (frequencies[i] + constant1);
            vl3[i] = vl1[i] * 1.2589;
            vl3[i] = vl3[i] / vl2[i];
            weights[i] = vl3[i];
        }
        return weights;
    }

    /**
     * 处理一帧的音频数据
     *
     * @param audioData The audio data
     */
    public List makeFftData(byte[] audioData) {
        // Frames shorter than 1024 bytes yield null, and callers must handle that.
        if (audioData.length < 1024) return null;
        short[] audioShorts = ByteUtils.toShorts(audioData);
        double[] hardData = ByteUtils.toHardDouble(audioShorts);
        double[] fft = FFT.fft(hardData, 0);
        double[] ffto = analyzeFft(fft);
        // highlightWaveform copies its first three entries unconditionally, so fewer than 3 bands
        // would index past the array.
        if (ffto.length >= 3) {
            ffto = highlightWaveform(ffto);
        }
        return newFftData(spectrumSmoothFft(ffto));
    }

    public double[] analyzeFft(double[] fftData) {
        // 分离数据 使用A加权曲线优化
        double[] aWeightedSpl = new double[fftData.length];
        // fftData must be no longer than the 1024 weights, or this throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fftData.length; i++) {
            aWeightedSpl[i] = fftData[i] * aWeights[i];
        }

        double[] bandAmplitudes = new double[frequencyBands];
        for (int i = 0; i < frequencyBands; i++) {
            bandAmplitudes[i] = findMaxAmplitude(bands.get(i), aWeightedSpl, 21.533203125) * amplitudeLevel;
        }
        return bandAmplitudes;
    }

    // 增强音乐
    private double[] highlightWaveform(double[] data) {
        // The weights sum to 17, so a flat input of 1s comes out as 17/17 = 1 and the overall
        // level is preserved.
        double[] kernel = {1, 2, 3, 5, 3, 2, 1};     /* Kernel to be used */
        double kernelSum = 0;
        for (int i = 0; i < kernel.length; i++) {
            kernelSum += kernel[i];
        }
        int kernelMiddle = kernel.length / 2;             /* Index of Kernel Middle */
        int dataLength = data.length;
        double[] processedData = new double[dataLength];
        //save first elements because moving average
        for (int i = 0; i < kernelMiddle; ++i) {
            processedData[i] = data[i];
        }
        for (int i = kernelMiddle; i < dataLength - kernelMiddle; ++i) {
            int indexData = i - kernelMiddle;
            int indexKernel = 0;
            double sum = 0;
            // For every index in this loop the count works out to 7, so the full kernel is always
            // applied centred on i.
            int kernelCount = Math.min((i + kernelMiddle) - indexData + 1, kernel.length);
            for (int k = 0; k < kernelCount; ++k) {
                sum += data[indexData] * kernel[indexKernel];
                indexData++;
                indexKernel++;
            }
            processedData[i] = sum / kernelSum;
        }
        //save last elements because moving average
        for (int i = dataLength - kernelMiddle; i < dataLength; ++i) {
            processedData[i] = data[i];
        }
        return processedData;
    }

    /**
     * 频谱图和波形图使用平滑值
     */
    private double[] spectrumSmoothFft(double[] fftData) {
        double[] filledBuff = new double[frequencyBands];
        for (int i = 0; i < frequencyBands; ++i) {
            // Each band keeps half its previous value and takes half the new one: previous 10 and
            // new 20 give 15.
            double decay = spectrumBuffer[i] * spectrumSmooth;
            double peak = fftData[i];
            filledBuff[i] = decay + peak * (1 - spectrumSmooth);
            // This test is also false for NaN, so NaN and negative values are both stored as 0.
            if (!(filledBuff[i] > 0)) filledBuff[i] = 0;
            spectrumBuffer[i] = filledBuff[i];
        }
        return filledBuff;
    }


    /**
     * 八度音阶的峰值
     *
     * @param targetBands          目标频带
     * @param aWeightedSpectrum    A加权曲线
     * @param spectrumFrequencyMax 单个频率的最大频率范围
     * @return 峰值
     */
    private double findMaxAmplitude(BandsInfo targetBands, double[] aWeightedSpectrum, double spectrumFrequencyMax) {
        int maxValue = aWeightedSpectrum.length;
        // Band edges become bin indices by rounding. For 100–138.3 Hz that gives round(4.64) = 5
        // and round(6.42) = 6, so only bin 5 is scanned because the upper index is exclusive.
        int maxLowerIndex = (int) Math.round(targetBands.lowerFrequency / spectrumFrequencyMax);
        int maxUpperIndex = (int) Math.min(Math.round(targetBands.upperFrequency / spectrumFrequencyMax), maxValue - 1);
        double maxAmplitude = 0;
        if (maxLowerIndex < maxValue && maxUpperIndex < maxValue) {
            // When both edges round to the same bin, that bin's value is used directly, even
            // though the loop below scans nothing.
            if (maxUpperIndex - maxLowerIndex == 0) maxAmplitude = aWeightedSpectrum[maxLowerIndex];
            for (int i = maxLowerIndex; i < maxUpperIndex; i++) {
                if (aWeightedSpectrum[i] > maxAmplitude) maxAmplitude = aWeightedSpectrum[i];
            }
        }
        return maxAmplitude;
    }

    /**
     * 新的频谱
     *
     * @param horizontalDrawDoubles The FFT data
     * @return 归一化到0~1的频谱数据
     */
    private List newFftData(double[] horizontalDrawDoubles) {
        List ffts = new ArrayList();
        double maxValue = maxValue(horizontalDrawDoubles);
        for (double horizontalDrawDouble : horizontalDrawDoubles) {
            // The scale tops out at the frame maximum or 255, whichever is larger, so quiet frames
            // are not stretched to full height.
            ffts.add(NetUtils.countValueFromRangeMin(0, maxValue > 255 ? (float) maxValue : 255, 0, 1, (float) horizontalDrawDouble));
        }
        // 去除最小的数据，只保留frequencyCount组数据
        while (ffts.size() > frequencyCount) {
            // Removing the weakest bands one at a time keeps the survivors in frequency order.
            // Ties remove the earliest band.
            int index = minIndex(ffts);
            ffts.remove(index);
        }
        return ffts;
    }

    private double maxValue(double[] data) {
        // Starting at 0 means an all-negative frame reports 0, which newFftData then replaces with
        // 255.
        double max = 0.0;
        for (double datum : data) {
            if (datum > max) {
                max = datum;
            }
        }
        return max;
    }

    private int minIndex(List<Float> data) {
        // Starting at 1.0 means values of 1.0 or more are never chosen. If every value is that
        // high, index 0 is removed.
        float min = 1.0f;
        int index = 0;
        for (int i = 0; i < data.size(); i++) {
            float value = data.get(i);
            if (value < min) {
                min = value;
                index = i;
            }
        }
        return index;
    }

    public enum Level {
        /**
         * 原始
         */
        Original,
        /**
         * 音乐
         */
        Music,
        /**
         * 人声
         */
        People,
        /**
         * 最大
         */
        Maximal
    }

}
