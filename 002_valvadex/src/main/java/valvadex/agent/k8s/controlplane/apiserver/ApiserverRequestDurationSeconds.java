/*
 * Holds the three parts of the request-duration histogram read from a single helper response:
 * bucket rows, count rows and sum rows.
 */
package valvadex.agent.k8s.controlplane.apiserver;

import java.util.ArrayList;
import java.util.List;

public class ApiserverRequestDurationSeconds {
  /**
   * Each list starts empty, so when the JSON lacks a part the getter returns an empty list and the
   * pack builders emit empty columns.
   */
  private List<ApiserverRequestDurationSecondsBucket> buckets = new ArrayList<>();
  private List<ApiserverRequestDurationSecondsCount> count = new ArrayList<>();
  private List<ApiserverRequestDurationSecondsSum> sum = new ArrayList<>();

  public List<ApiserverRequestDurationSecondsBucket> getBuckets() {
    return buckets;
  }

  public void setBuckets(List<ApiserverRequestDurationSecondsBucket> buckets) {
    this.buckets = buckets;
  }

  public List<ApiserverRequestDurationSecondsCount> getCount() {
    return count;
  }

  public void setCount(List<ApiserverRequestDurationSecondsCount> count) {
    this.count = count;
  }

  public List<ApiserverRequestDurationSecondsSum> getSum() {
    return sum;
  }

  public void setSum(List<ApiserverRequestDurationSecondsSum> sum) {
    this.sum = sum;
  }
}
