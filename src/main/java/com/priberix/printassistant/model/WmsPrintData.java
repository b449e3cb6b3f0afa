/*
 * One print job entry: an IP, a command string, an order id and the current page, carried in a
 * BaseDto.
 */
package com.priberix.printassistant.model;

public class WmsPrintData extends BaseDto {
    private String ip;
    private String command;
    /**
     * orderId
     */
    private Long orderId;
    /**
     * 当前页
     */
    private int printPage;

    public int getPrintPage() {
        return printPage;
    }

    public void setPrintPage(int printPage) {
        this.printPage = printPage;
    }

    /**
     * getOrderId returns a boxed Long that can be null, whereas getPrintPage returns an int that
     * is 0 when unset.
     */
    public Long getOrderId() {
        return orderId;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }
}
