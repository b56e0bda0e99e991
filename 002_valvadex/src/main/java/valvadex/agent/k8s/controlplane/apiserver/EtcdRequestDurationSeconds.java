/*
 * Holds one etcd request-duration histogram response split into bucket, count and sum rows for the
 * three etcd pack builders.
 */
package valvadex.agent.k8s.controlplane.apiserver;

import java.util.ArrayList;
import java.util.List;

public class EtcdRequestDurationSeconds {
  /**
   * The lists are public and start empty, so an absent JSON part leaves an empty list rather than
   * null.
   */
  public List<EtcdRequestDurationSecondsBucket> buckets = new ArrayList<>();
  public List<EtcdRequestDurationSecondsCount> count = new ArrayList<>();
  public List<EtcdRequestDurationSecondsSum> sum = new ArrayList<>();

  public List<EtcdRequestDurationSecondsBucket> getBuckets() {
    return buckets;
  }

  public void setBuckets(List<EtcdRequestDurationSecondsBucket> buckets) {
    this.buckets = buckets;
  }

  public List<EtcdRequestDurationSecondsCount> getCount() {
    return count;
  }

  public void setCount(List<EtcdRequestDurationSecondsCount> count) {
    this.count = count;
  }

  public List<EtcdRequestDurationSecondsSum> getSum() {
    return sum;
  }

  public void setSum(List<EtcdRequestDurationSecondsSum> sum) {
    this.sum = sum;
  }
}
