/*
 * Holds one schedule configuration as six nullable values and offers two ways to create it: the
 * no-argument constructor, which leaves every field null, and a builder that collects values and
 * passes them all to the full constructor. Instances have getters but no setters, so the values
 * fixed at construction are the ones read back. The schedule kind comes from the ScheduleType
 * enum, while start time and timezone stay raw strings with no parsing or validation here.
 */
package org.garvora.collectors.montecarlo.graphql;

import java.util.List;

/**
 * Schedule config of user defined monitors.
 */
public class ScheduleConfigOutput {

    
    private ScheduleType scheduleType;
    
    /**
     * Integer wrappers rather than int let a missing value stay null instead of becoming 0; the
     * same holds for minIntervalMinutes.
     */
    private Integer intervalMinutes;
    
    /**
     * Kept as the list reference it was given, with no copy made, so later changes to that list
     * show through getIntervalCrontab.
     */
    private List<String> intervalCrontab;
    
    private String startTime;
    
    private Integer minIntervalMinutes;
    
    private String timezone;
    
    public static ScheduleConfigOutputBuilder builder() {
        return new ScheduleConfigOutputBuilder();
    }
    
    public ScheduleType getScheduleType() {
        return this.scheduleType;
    }
    
    public Integer getIntervalMinutes() {
        return this.intervalMinutes;
    }
    
    public List<String> getIntervalCrontab() {
        return this.intervalCrontab;
    }
    
    public String getStartTime() {
        return this.startTime;
    }
    
    public Integer getMinIntervalMinutes() {
        return this.minIntervalMinutes;
    }
    
    public String getTimezone() {
        return this.timezone;
    }
    
    public ScheduleConfigOutput() {
    }
    
    /**
     * Assigns each argument unchanged, with no null checks, so any combination of nulls is
     * accepted.
     */
    public ScheduleConfigOutput(ScheduleType scheduleType, Integer intervalMinutes, List<String> intervalCrontab, String startTime, Integer minIntervalMinutes, String timezone) {
        this.scheduleType = scheduleType;
        this.intervalMinutes = intervalMinutes;
        this.intervalCrontab = intervalCrontab;
        this.startTime = startTime;
        this.minIntervalMinutes = minIntervalMinutes;
        this.timezone = timezone;
    }
    
    public static class ScheduleConfigOutputBuilder {
        private ScheduleType scheduleType;
        private Integer intervalMinutes;
        private List<String> intervalCrontab;
        private String startTime;
        private Integer minIntervalMinutes;
        private String timezone;
    
        /**
         * Package-private, so code outside this package starts a builder through
         * ScheduleConfigOutput.builder().
         */
        ScheduleConfigOutputBuilder() {
        }
    
        public ScheduleConfigOutputBuilder scheduleType(ScheduleType scheduleType) {
            this.scheduleType = scheduleType;
            return this;
        }
    
        public ScheduleConfigOutputBuilder intervalMinutes(Integer intervalMinutes) {
            this.intervalMinutes = intervalMinutes;
            return this;
        }
    
        public ScheduleConfigOutputBuilder intervalCrontab(List<String> intervalCrontab) {
            this.intervalCrontab = intervalCrontab;
            return this;
        }
    
        public ScheduleConfigOutputBuilder startTime(String startTime) {
            this.startTime = startTime;
            return this;
        }
    
        public ScheduleConfigOutputBuilder minIntervalMinutes(Integer minIntervalMinutes) {
            this.minIntervalMinutes = minIntervalMinutes;
            return this;
        }
    
        public ScheduleConfigOutputBuilder timezone(String timezone) {
            this.timezone = timezone;
            return this;
        }
    
        /**
         * Any setter not called leaves its field null; build may be called more than once, each
         * time making a new instance that shares the same list reference.
         */
        public ScheduleConfigOutput build() {
            return new ScheduleConfigOutput(this.scheduleType, this.intervalMinutes, this.intervalCrontab, this.startTime, this.minIntervalMinutes, this.timezone);
        }
    
        public String toString() {
            return "ScheduleConfigOutput.ScheduleConfigOutputBuilder(scheduleType=" + this.scheduleType + ", intervalMinutes=" + this.intervalMinutes + ", intervalCrontab=" + this.intervalCrontab + ", startTime=" + this.startTime + ", minIntervalMinutes=" + this.minIntervalMinutes + ", timezone=" + this.timezone + ")";
        }
    }
}
