/*
 * fastjson fills this holder through the setters, so each getter and setter pair must keep the
 * name of its JSON key, since renaming a property changes which key it maps to. A key missing from
 * the reply leaves its field null, so callers check the list and each string before they parse it.
 */
package com.taltavel.luckbaby.pressure;

import java.util.List;

/**
 * Reply of bpList.do, mapped by fastjson: errcode and the readings, all values as strings in
 * mmHg, uploadTm as "yyyy-MM-dd HH:mm:ss".
 */
public class NibpBean {
    private String errcode;
    private List<ListBean> list;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public List<ListBean> getList() {
        return list;
    }

    public void setList(List<ListBean> list) {
        this.list = list;
    }

    /**
     * ListBean is static so fastjson can create each reading without an outer NibpBean instance.
     */
    public static class ListBean {
        private String uploadTm;
        private String sbp;
        private String dbp;
        private String pulse;

        public String getUploadTm() {
            return uploadTm;
        }

        public void setUploadTm(String uploadTm) {
            this.uploadTm = uploadTm;
        }

        public String getSbp() {
            return sbp;
        }

        public void setSbp(String sbp) {
            this.sbp = sbp;
        }

        public String getDbp() {
            return dbp;
        }

        public void setDbp(String dbp) {
            this.dbp = dbp;
        }

        public String getPulse() {
            return pulse;
        }

        public void setPulse(String pulse) {
            this.pulse = pulse;
        }
    }
}
