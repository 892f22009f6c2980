/*
 * Holds one set of performance figures: upload speed, rates per second and per minute, a total
 * frame count, and CPU and process times.
 */
package com.gardavik.bean;

public class PerformanceValue {
    double uploadSpeed;
    int ratePerS;
    int ratePerM;
    int totalFrameCount;
    int cpuTime;
    int processTime;
    
    public int getTotalFrameCount() {
			return totalFrameCount;
		}
		public void setTotalFrameCount(int totalFrameCount) {
			this.totalFrameCount = totalFrameCount;
		}
	public double getUploadSpeed() {
        return uploadSpeed;
    }
    public void setUploadSpeed(double uploadSpeed) {
        this.uploadSpeed = uploadSpeed;
    }
    public int getRatePerS() {
        return ratePerS;
    }
    public void setRatePerS(int ratePerS) {
        this.ratePerS = ratePerS;
    }
    public int getRatePerM() {
        return ratePerM;
    }
    public void setRatePerM(int ratePerM) {
        this.ratePerM = ratePerM;
    }
    public int getCpuTime() {
        return cpuTime;
    }
    /**
     * Takes CPU time from index 0 and process time from index 1. The array needs at least two
     * entries or ArrayIndexOutOfBoundsException is thrown, and neither value has a setter of its
     * own.
     */
    public void setCpuInfo(int [] cpuInfo) {
        this.cpuTime = cpuInfo[0];
        this.processTime = cpuInfo[1];
    }
    public int getProcessTime() {
        return processTime;
    }
}
