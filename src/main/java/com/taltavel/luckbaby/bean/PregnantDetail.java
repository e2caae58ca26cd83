/*
 * Holds one server reply as plain data: an error code string, a session token and one nested user
 * record, which in turn holds a list of parent entries. Every field is private and reached only
 * through its getter and setter, so a reader that fills beans by property name can populate the
 * whole tree. A field that is never set keeps its Java default: null for object fields and 0 for
 * int fields.
 */
package com.taltavel.luckbaby.bean;

import java.util.List;

/**
 * The reply of user/login.do and user/getUserDetail.do, read with fastjson.
 */
public class PregnantDetail {

    /**
     * Kept as a String, so a caller compares it as text, not as a number.
     */
    private String errcode;
    private String token;
    /**
     * Null until set, so callers reading the user's fields must check it first.
     */
    private UserBean user;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public UserBean getUser() {
        return user;
    }

    public void setUser(UserBean user) {
        this.user = user;
    }

    /**
     * Static, so it can be created without an enclosing PregnantDetail instance.
     */
    public static class UserBean {
        private String uid;
        private String trueName;
        /**
         * Typed Object, so it holds whatever value type was set; callers must check the type
         * before casting it.
         */
        private Object tel;
        /**
         * Dates stay unparsed strings here; any parsing is left to the caller.
         */
        private String expectedDate;
        private String userBirthday;
        private String hospitalName;
        /**
         * An int, so a role that is never set reads as 0.
         */
        private int role;
        /**
         * Null if never set, not an empty list, so callers must check it before iterating.
         */
        private List<ParentBean> parent;
        /** uploads left */
        private Integer usableCount;
        /** days left: an Integer, or null / "null" for no limit */
        private Object usableDay;
        /**
         * Unlike usableCount, these counts are plain ints, so an unset value reads as 0 and cannot
         * be told apart from a real zero.
         */
        private int usedCount;
        private int replyCount;
        private String proxyUid;

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getTrueName() {
            return trueName;
        }

        public void setTrueName(String trueName) {
            this.trueName = trueName;
        }

        public Object getTel() {
            return tel;
        }

        public void setTel(Object tel) {
            this.tel = tel;
        }

        public String getExpectedDate() {
            return expectedDate;
        }

        public void setExpectedDate(String expectedDate) {
            this.expectedDate = expectedDate;
        }

        public String getUserBirthday() {
            return userBirthday;
        }

        public void setUserBirthday(String userBirthday) {
            this.userBirthday = userBirthday;
        }

        public String getHospitalName() {
            return hospitalName;
        }

        public void setHospitalName(String hospitalName) {
            this.hospitalName = hospitalName;
        }

        public int getRole() {
            return role;
        }

        public void setRole(int role) {
            this.role = role;
        }

        public List<ParentBean> getParent() {
            return parent;
        }

        public void setParent(List<ParentBean> parent) {
            this.parent = parent;
        }

        /**
         * May return null; unboxing the result straight into an int then throws a
         * NullPointerException.
         */
        public Integer getUsableCount() {
            return usableCount;
        }

        public void setUsableCount(Integer usableCount) {
            this.usableCount = usableCount;
        }

        /**
         * Returned as set, so the caller does the type check that the field comment describes.
         */
        public Object getUsableDay() {
            return usableDay;
        }

        public void setUsableDay(Object usableDay) {
            this.usableDay = usableDay;
        }

        public int getUsedCount() {
            return usedCount;
        }

        public void setUsedCount(int usedCount) {
            this.usedCount = usedCount;
        }

        public int getReplyCount() {
            return replyCount;
        }

        public void setReplyCount(int replyCount) {
            this.replyCount = replyCount;
        }

        public String getProxyUid() {
            return proxyUid;
        }

        public void setProxyUid(String proxyUid) {
            this.proxyUid = proxyUid;
        }

        /**
         * Static, so entries can be built without an outer UserBean instance.
         */
        public static class ParentBean {
            private String pid;
            private String trueName;

            public String getPid() {
                return pid;
            }

            public void setPid(String pid) {
                this.pid = pid;
            }

            public String getTrueName() {
                return trueName;
            }

            public void setTrueName(String trueName) {
                this.trueName = trueName;
            }
        }
    }
}
