/*
 * AWS settings of a cluster spec, read from aws_attributes; numbers absent from the JSON stay 0.
 */
package org.garvora.collectors.databricks.model.cluster;

import lombok.Getter;

@Getter
public class AwsAttributes {
    private String zoneId;
    private String availability;
    private String ebsVolumeType;
    private int firstOnDemand;
    private int spotBidPricePercent;
    private int ebsVolumeCount;
    private int ebsVolumeIops;
    private int ebsVolumeSize;
    private int ebsVolumeThroughput;
}
