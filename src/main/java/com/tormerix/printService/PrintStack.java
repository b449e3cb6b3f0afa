/*
 * Holds a print job as a list of data blocks and hands it to PrintService's feeder thread in
 * batches of ONETIME lines. add() keeps running totals of blocks and lines, and a null entry marks
 * the end of input. getPrintData() decides whether a batch is ready. CopyData() copies lines
 * across block boundaries, with nowIndex, nowLine and usedLine tracking the read position. clear()
 * resets that position between jobs.
 */
package com.tormerix.printService;

import com.tormerix.log.LogUtil;
import com.tormerix.print.DataCollecter;

import java.util.ArrayList;

public class PrintStack extends ArrayList<PrintStackBean>{
    private static PrintStack instance = null;
    /**
     * Index of the block being read, paired with nowLine, the line inside it where the next copy
     * starts.
     */
    private int nowIndex = 0;
    private int nowLine = 0;
    private int totalIndex = 0;
    private int totalLine = 0;
    /**
     * Lines already copied out; totalLine - usedLine is what is still left to send.
     */
    private int usedLine = 0;
    byte[] PrintReady = null;
    int ReadyLine = 0;
    /**
     * Set once a null entry has been added; after that, a remainder shorter than ONETIME is
     * released as the final batch.
     */
    boolean TransmitFinish = false;
    private PrintStack(){

    }

    public static PrintStack getInstance(){
        if(instance == null){
            instance = new PrintStack();
        }
        return instance;
    }

    @Override
    public void clear() {
        super.clear();
        nowIndex = 0;
        nowLine = 0;
        totalIndex = 0;
        usedLine = 0;
        totalLine = 0;
        TransmitFinish = false;
    }

    @Override
    public boolean add(PrintStackBean printStackBean) {
        // The null end marker is still stored in the list, after the last real block.
        if(printStackBean == null){
            TransmitFinish = true;
        }else {
            totalIndex = totalIndex + 1;
            totalLine = totalLine + printStackBean.getLine();
        }
        return super.add(printStackBean);
    }

    public PrintStatusBean getPrintData(){
        PrintStatusBean printStatusBean;
        if(!TransmitFinish) {
            // Before the end marker, only full batches of ONETIME lines are released; a shorter
            // remainder waits with status 0 for more input or for the marker.
            if ((totalLine - usedLine) >= DataCollecter.ONETIME && this.size() >= 1) {
                ReadyLine = DataCollecter.ONETIME;
                CopyData(ReadyLine);
                printStatusBean = new PrintStatusBean(PrintReady,1);
            } else {
                printStatusBean = new PrintStatusBean(null,0);
                //空闲等
            }
        }else{
            // After the marker, if ONETIME is 100 and 250 lines are left, two calls return status
            // 1 and the third returns the last 50 lines with status 2.
            if((totalLine - usedLine) <= DataCollecter.ONETIME){
                ReadyLine = (totalLine - usedLine);
                CopyData(ReadyLine);
                printStatusBean = new PrintStatusBean(PrintReady,2);
            }else{
                ReadyLine = DataCollecter.ONETIME;
                CopyData(ReadyLine);
                printStatusBean = new PrintStatusBean(PrintReady,1);
            }
        }
        return printStatusBean;
    }

    // 每行 48 字节，从各数据块中拷贝 ReadyLine 行到 PrintReady
    private void CopyData(int ReadyLine){
        PrintReady = new byte[DataCollecter.ONELINE * ReadyLine];
        int index = 0;
        while (index < ReadyLine) {
            LogUtil.si(this.getClass(),"nowIndex " + nowIndex);
            LogUtil.si(this.getClass(),"nowLine " + nowLine);
            PrintStackBean printStackBean = this.get(nowIndex);
            int leftLine = printStackBean.getLine() - nowLine;
            // A block with no lines left is skipped by moving to the next one without copying
            // anything.
            if(leftLine == 0){
                LogUtil.si(this.getClass(),"leftLine == 0 ");
                nowIndex++;
                nowLine = 0;
            }else if(leftLine>=(ReadyLine - index)){
                System.arraycopy(printStackBean.getData(),nowLine*DataCollecter.ONELINE,PrintReady,index * DataCollecter.ONELINE,(ReadyLine - index) * DataCollecter.ONELINE);
                usedLine = usedLine + ReadyLine - index;
                nowLine = nowLine + ReadyLine - index;
                break;
            }else if(leftLine<(ReadyLine - index)){
                System.arraycopy(printStackBean.getData(),nowLine*DataCollecter.ONELINE,PrintReady,index * DataCollecter.ONELINE,leftLine * DataCollecter.ONELINE);
                usedLine = usedLine + leftLine;
                index = index + leftLine;
                if(nowIndex < (totalIndex-1)){
                    nowIndex = nowIndex + 1;
                }
                nowLine = 0;
            }

        }
    }
}
