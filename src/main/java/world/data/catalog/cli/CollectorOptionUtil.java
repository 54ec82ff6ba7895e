/*
 * Static helpers that normalise a base URL to end in a slash and build the catalog output file
 * name from the collect options.
 */
package world.data.catalog.cli;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class CollectorOptionUtil {
  public static String getCorrectedBaseUrl(String baseUrl) {
    if (baseUrl.charAt(baseUrl.length() - 1) == '/') {
      return baseUrl;
    } else {
      baseUrl += "/";
    }
    return baseUrl;
  }

  public static String getOutputFileName(String collectorLabel, String catalogName, String outputName) {
    String outputFileName;
    // A blank outputName counts as absent: "foo" gives "foo.dwec.ttl", otherwise label "csv" and
    // catalog "sales" give "csv.sales.dwec.ttl".
    if (StringUtils.isNotBlank(outputName)) {
      outputFileName = String.format("%s.dwec.ttl", outputName);
    } else {
      outputFileName = String.format("%s.%s.dwec.ttl", collectorLabel, catalogName);
    }

    return outputFileName;
  }

  public static String getOutputFileName(String collectorLabel, CollectOptionsMixin collectOptionsMixin) {
    return getOutputFileName(collectorLabel, collectOptionsMixin.catalogName, collectOptionsMixin.outputName);
  }

}
