package com.dramenex.truenas.vcp.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * DTO class to hold a periodic snapshot task: the dataset, how long its snapshots are kept, how
 * they are named and when they are taken.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PeriodicSnapshotInputDTO {

    /**
     * Null until the storage array has assigned one, so a new task is sent without it.
     */
    private Long id;

    private String dataset;

    private boolean recursive;

    private int lifetime_value;

    /**
     * e.g. HOUR, DAY, WEEK, MONTH, YEAR.
     */
    private String lifetime_unit;

    /**
     * strftime pattern of the snapshot names, e.g. auto-%Y-%m-%d_%H-%M.
     */
    private String naming_schema;

    private Schedule schedule;

    /**
     * A task is enabled unless told otherwise.
     */
    private boolean enabled = true;

    /**
     * When the snapshots are taken, in cron fields.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Schedule {

        private String minute;

        private String hour;

        private String dom;

        private String month;

        private String dow;

        /**
         * @return the minute
         */
        public String getMinute() {
            return minute;
        }

        /**
         * @param minute the minute to set
         */
        public void setMinute(String minute) {
            this.minute = minute;
        }

        /**
         * @return the hour
         */
        public String getHour() {
            return hour;
        }

        /**
         * @param hour the hour to set
         */
        public void setHour(String hour) {
            this.hour = hour;
        }

        /**
         * @return the day of month
         */
        public String getDom() {
            return dom;
        }

        /**
         * @param dom the day of month to set
         */
        public void setDom(String dom) {
            this.dom = dom;
        }

        /**
         * @return the month
         */
        public String getMonth() {
            return month;
        }

        /**
         * @param month the month to set
         */
        public void setMonth(String month) {
            this.month = month;
        }

        /**
         * @return the day of week
         */
        public String getDow() {
            return dow;
        }

        /**
         * @param dow the day of week to set
         */
        public void setDow(String dow) {
            this.dow = dow;
        }
    }

    /**
     * @return the id
     */
    public Long getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(Long id) {
        this.id = id;
    }

    /**
     * @return the dataset
     */
    public String getDataset() {
        return dataset;
    }

    /**
     * @param dataset the dataset to set
     */
    public void setDataset(String dataset) {
        this.dataset = dataset;
    }

    /**
     * @return the recursive
     */
    public boolean isRecursive() {
        return recursive;
    }

    /**
     * @param recursive the recursive to set
     */
    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    /**
     * @return the lifetime_value
     */
    public int getLifetime_value() {
        return lifetime_value;
    }

    /**
     * @param lifetime_value the lifetime_value to set
     */
    public void setLifetime_value(int lifetime_value) {
        this.lifetime_value = lifetime_value;
    }

    /**
     * @return the lifetime_unit
     */
    public String getLifetime_unit() {
        return lifetime_unit;
    }

    /**
     * @param lifetime_unit the lifetime_unit to set
     */
    public void setLifetime_unit(String lifetime_unit) {
        this.lifetime_unit = lifetime_unit;
    }

    /**
     * @return the naming_schema
     */
    public String getNaming_schema() {
        return naming_schema;
    }

    /**
     * @param naming_schema the naming_schema to set
     */
    public void setNaming_schema(String naming_schema) {
        this.naming_schema = naming_schema;
    }

    /**
     * @return the schedule
     */
    public Schedule getSchedule() {
        return schedule;
    }

    /**
     * @param schedule the schedule to set
     */
    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    /**
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @param enabled the enabled to set
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
