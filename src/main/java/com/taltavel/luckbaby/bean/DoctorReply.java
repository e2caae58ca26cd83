/*
 * Carries one reply entry: spkid, power, datetime, text content and an integer type, plus the
 * optional fields asctype, result, stv and lr and four lists of strings. Every field is public and
 * also has a getter and setter, so both routes read and write the same storage. The short
 * constructor fills only the first five fields and leaves the other fields and all lists null,
 * while the long one sets everything. Lists are stored by reference and not copied, so a caller
 * who changes a list after passing it also changes what the getter returns. The class has no
 * no-argument constructor.
 */
package com.taltavel.luckbaby.bean;

import java.util.List;

public class DoctorReply {
    public String spkid;
    public String power;
    public String datetime;
    public String content;
    public int type;
    public String asctype;
    public String result;
    public String stv;
    public String lr;

    public List<String> getTotalscoreList() {
        return totalscoreList;
    }

    public void setTotalscoreList(List<String> totalscoreList) {
        this.totalscoreList = totalscoreList;
    }

    public List<String> getAdviseEntryList() {
        return adviseEntryList;
    }

    public void setAdviseEntryList(List<String> adviseEntryList) {
        this.adviseEntryList = adviseEntryList;
    }

    public List<String> getBestspanEntryList() {
        return bestspanEntryList;
    }

    public void setBestspanEntryList(List<String> bestspanEntryList) {
        this.bestspanEntryList = bestspanEntryList;
    }

    public List<String> getTypeEntryList() {
        return typeEntryList;
    }

    public void setTypeEntryList(List<String> typeEntryList) {
        this.typeEntryList = typeEntryList;
    }

    /**
     * These are declared after their accessors; Java lets methods use fields declared later, so
     * the order has no effect.
     */
    public List<String> totalscoreList;
    public List<String> adviseEntryList;
    public List<String> bestspanEntryList;
    public List<String> typeEntryList;

    public String getSpkid() {
        return spkid;
    }

    public void setSpkid(String spkid) {
        this.spkid = spkid;
    }

    public String getPower() {
        return power;
    }

    public void setPower(String power) {
        this.power = power;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getAsctype() {
        return asctype;
    }

    public void setAsctype(String asctype) {
        this.asctype = asctype;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getStv() {
        return stv;
    }

    public void setStv(String stv) {
        this.stv = stv;
    }

    public String getLr() {
        return lr;
    }

    public void setLr(String lr) {
        this.lr = lr;
    }

    /**
     * Example: new DoctorReply(id, p, t, text, 1) leaves getAsctype() and getTotalscoreList()
     * returning null.
     */
    public DoctorReply(String spkid, String power, String datetime, String content, int type) {
        super();
        this.spkid = spkid;
        this.power = power;
        this.datetime = datetime;
        this.content = content;
        this.type = type;
    }

    /**
     * The four lists come last, in the order totalscore, advise, bestspan, type; arguments of the
     * same type in the wrong order would compile without error.
     */
    public DoctorReply(String spkid, String power, String datetime, String content, int type, String asctype, String result, String stv, String lr, List<String> totalscoreList, List<String> adviseEntryList, List<String> bestspanEntryList, List<String> typeEntryList) {
        super();
        this.spkid = spkid;
        this.power = power;
        this.datetime = datetime;
        this.content = content;
        this.type = type;
        this.asctype = asctype;
        this.result = result;
        this.stv = stv;
        this.lr = lr;
        this.totalscoreList = totalscoreList;
        this.adviseEntryList = adviseEntryList;
        this.bestspanEntryList = bestspanEntryList;
        this.typeEntryList = typeEntryList;
    }

}
