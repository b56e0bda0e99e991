/*
 * Copies a Kubernetes client CoreV1Event into an object of public fields and writes it into two
 * MapValue maps: populateTag adds identifying values as tags, and populateField adds message,
 * counts and times as fields. The constructor is the only place that reads the client event. It
 * turns timestamps into epoch milliseconds and fills the nested InvolvedObject, EventSeries and
 * EventMetadata objects that hold the sub-parts. The constructor leaves watchEventType unset, so a
 * caller must assign it before populateTag for the watch_event_type tag to appear.
 */
package valvadex.agent.data;

import io.kubernetes.client.openapi.models.CoreV1Event;
import io.kubernetes.client.openapi.models.CoreV1EventSeries;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1ObjectReference;
import io.kubernetes.client.openapi.models.V1OwnerReference;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;

import valvadex.lang.value.MapValue;

public class KubernetesEvent {
    public String message;

    public String action;
    public String reason;
    public String reporting_component;
    public String reporting_instance;
    public String type;
    public String watchEventType;
    /**
     * Copied from the metadata uid; stays null when the event has no metadata.
     */
    public String event_uid;

    /**
     * May be null, in which case populateField leaves out the count field.
     */
    public Integer count;

    public KubernetesEvent(CoreV1Event event) {
        message = event.getMessage();
        action = event.getAction();
        reason = event.getReason();
        reporting_component = event.getReportingComponent();
        reporting_instance = event.getReportingInstance();
        type = event.getType();
        count = event.getCount();
        // involvedObject stays null when the event has none. hashCode then uses its shorter form,
        // and populateTag skips the identity tags.
        if (event.getInvolvedObject() != null) {
            V1ObjectReference iobj = event.getInvolvedObject();
            involvedObject = new InvolvedObject();
            involvedObject.field_path = iobj.getFieldPath();
            involvedObject.kind = iobj.getKind();
            involvedObject.name = iobj.getName();
            involvedObject.namespace = iobj.getNamespace();
            involvedObject.uid = iobj.getUid();
        }
        if (event.getEventTime() != null) {
            // toEpochSecond drops the sub-second part before scaling, so a time of 12:00:00.750
            // becomes a millisecond value ending in 000. Without an event time, event_time keeps
            // its default of 0, matching the explicit 0L set for the two timestamps below.
            event_time = event.getEventTime().toEpochSecond() * 1000;
        }
        if (event.getFirstTimestamp() != null) {
            first_timestamp = event.getFirstTimestamp().toEpochSecond() * 1000;
        }
        else {
            first_timestamp = 0L;
        }

        if (event.getLastTimestamp() != null) {
            last_timestamp = event.getLastTimestamp().toEpochSecond() * 1000;
        }
        else {
            last_timestamp = 0L;
        }
        // series is always created, even when the event has no series. In that case count stays
        // null and last_observed_time stays 0, yet populateField still writes
        // series__last_observed_time.
        series = new EventSeries();
        if (event.getSeries() != null) {
            CoreV1EventSeries eventSeries = event.getSeries();
            series.count = eventSeries.getCount();
            if (eventSeries.getLastObservedTime() != null) {
                series.last_observed_time = eventSeries.getLastObservedTime().toEpochSecond() * 1000;
            }
            else {
                series.last_observed_time = 0L;
            }
        }
        // Without metadata, both event_uid and metadata stay null, so populateTag adds no metadata
        // tags and populateField adds no metadata fields.
        if (event.getMetadata() != null) {
            event_uid = event.getMetadata().getUid();
            this.metadata = new EventMetadata(event.getMetadata());
        }

    }

    /**
     * This is an inner (non-static) class, so it can only be created with an enclosing
     * KubernetesEvent, as the constructor does.
     */
    public class InvolvedObject {
        public String field_path;
        public String kind;
        public String name;
        public String namespace;
        public String uid;
    }

    public InvolvedObject involvedObject;
    public long event_time;
    public long first_timestamp;
    public long last_timestamp;

    public class EventSeries {
        public String state;
        public Integer count;
        public long last_observed_time;
    }
    public EventSeries series;

    /**
     * Its private fields are read directly by the enclosing class in populateTag and
     * populateField. Times are held as Joda DateTime at whole-second precision.
     */
    public class EventMetadata {
        public String name;
        public String uid;

        private Map<String, String> annotations;
        private DateTime creationTimestamp;
        private Long deletionGracePeriodSeconds;
        private DateTime deletionTimestamp;
        private List<String> finalizers;
        private String generateName;
        private Long generation;
        private Map<String, String> labels;
        private String namespace;
        private List<V1OwnerReference> ownerReferences;
        private String resourceVersion;
        private String selfLink;

        public EventMetadata(V1ObjectMeta metadata) {
            init(metadata);
        }

        private void init(V1ObjectMeta metadata) {

            this.annotations = metadata.getAnnotations();
            this.creationTimestamp = toDateTime(metadata.getCreationTimestamp());
            this.deletionGracePeriodSeconds = metadata.getDeletionGracePeriodSeconds();
            this.deletionTimestamp = toDateTime(metadata.getDeletionTimestamp());
            this.finalizers = metadata.getFinalizers();
            this.generateName = metadata.getGenerateName();
            this.generation = metadata.getGeneration();
            this.labels = metadata.getLabels();
            this.name = metadata.getName();
            this.namespace = metadata.getNamespace();
            this.ownerReferences = metadata.getOwnerReferences();
            this.resourceVersion = metadata.getResourceVersion();
            this.selfLink = metadata.getSelfLink();
            this.uid = metadata.getUid();
        }

        private DateTime toDateTime(OffsetDateTime datetime) {
            // Null stays null, so populateTag and populateField can skip absent times. Otherwise
            // seconds are scaled to milliseconds, e.g. 1700000000 s becomes 1700000000000 ms.
            return datetime != null ? new DateTime(datetime.toEpochSecond() * 1000) : null;
        }

    }
    public EventMetadata metadata;

    /**
     * Hashes the involved object's identity together with the event's text and time values;
     * without an involved object, only the event values take part. Metadata, watchEventType and
     * series are not included, so two events that differ only there hash alike.
     */
    public int hashCode() {
        if (involvedObject != null) {
            return Objects.hash(
                    involvedObject.field_path,
                    involvedObject.kind,
                    involvedObject.name,
                    involvedObject.namespace,
                    involvedObject.uid,
                    this.message,
                    this.action,
                    this.reason,
                    this.reporting_component,
                    this.reporting_component,
                    this.type,
                    this.count,
                    this.event_time,
                    this.first_timestamp,
                    this.last_timestamp
            );
        }
        return Objects.hash(
                this.message,
                this.action,
                this.reason,
                this.reporting_component,
                this.reporting_component,
                this.type,
                this.count,
                this.event_time,
                this.first_timestamp,
                this.last_timestamp
        );
    }

    /**
     * The identity tags namespace, name, kind, uid, field_path, reason and type are written only
     * when there is an involved object. The metadata tags that follow are each written only when
     * their value is non-null.
     */
    public void populateTag(MapValue tags) throws Exception {
        if (involvedObject != null) {
            tags.put("namespace",involvedObject.namespace);
            tags.put("name",involvedObject.name);
            tags.put("kind",involvedObject.kind);
            tags.put("uid",involvedObject.uid);
            tags.put("field_path",involvedObject.field_path);
            tags.put("reason",reason);
            tags.put("type",type);
        }
        if (watchEventType != null) {
            tags.put("watch_event_type", watchEventType);
        }

        if (this.metadata != null) {
            if (this.metadata.resourceVersion != null) {
                tags.put("resource_version", this.metadata.resourceVersion);
            }
            if (this.metadata.annotations != null) {
                // Each annotation becomes its own tag with a prefixed key, e.g. annotation app
                // becomes metadata_annotation_app.
                this.metadata.annotations.forEach((k, v) -> {
                    tags.put("metadata_annotation_" + k, v);
                });
            }
            if (this.metadata.uid != null) {
                // The metadata uid is the same value the constructor copied into event_uid.
                tags.put("event_uid", this.metadata.uid);
            }
            if (this.metadata.deletionTimestamp != null) {
                // The deletion time is tagged as epoch milliseconds.
                tags.put("metadata_deletionTimestamp", this.metadata.deletionTimestamp.getMillis());
            }
            if (this.metadata.generateName != null) {
                tags.put("metadata_generateName", this.metadata.generateName);
            }
            if (this.metadata.generation != null) {
                tags.put("metadata_generation", this.metadata.generation);
            }
            if (this.metadata.labels != null) {
                this.metadata.labels.forEach((k, v) -> {
                    tags.put("metadata_label_" + k, v);
                });
            }
            if (this.metadata.name != null) {
                tags.put("metadata_name", this.metadata.name);
            }
            if (this.metadata.namespace != null) {
                tags.put("metadata_namespace", this.metadata.namespace);
            }
            if (this.metadata.ownerReferences != null) {
                // i numbers the owner references by position, so the second reference's kind is
                // tagged metadata_ownerReference1_kind. Null parts of a reference are skipped, but
                // the reference still uses up its index.
                int i = 0;
                for (V1OwnerReference ref : this.metadata.ownerReferences) {
                    if (ref.getApiVersion() != null) {
                        tags.put("metadata_ownerReference" + i + "_apiVersion", ref.getApiVersion());
                    }
                    if (ref.getKind() != null) {
                        tags.put("metadata_ownerReference" + i + "_kind", ref.getKind());
                    }
                    if (ref.getName() != null) {
                        tags.put("metadata_ownerReference" + i + "_name", ref.getName());
                    }
                    if (ref.getUid() != null) {
                        tags.put("metadata_ownerReference" + i + "_uid", ref.getUid());
                    }
                    i++;
                }
                // When owner references exist, this replaces the namespace tag written from the
                // involved object above with the metadata namespace.
                tags.put("namespace", this.metadata.namespace);
            }
        }
    }

    /**
     * Unlike populateTag, most values here are written without null checks. The only optional ones
     * are the two metadata values, count, series state and series count.
     */
    public void populateField(MapValue fields) {
        if (metadata != null) {
            if (metadata.creationTimestamp != null) {
                fields.put("metadata_creationTimestamp", metadata.creationTimestamp.getMillis());
            }
            if (metadata.deletionGracePeriodSeconds != null) {
                fields.put("metadata_deletionGracePeriodSeconds", metadata.deletionGracePeriodSeconds);
            }
        }
        fields.put("reasonField", reason); // reason is already defined as tag
        fields.put("action", action);
        // These times are epoch milliseconds from the constructor, or 0 when the event lacked
        // them.
        fields.put("event_time", event_time);
        fields.put("first_timestamp", first_timestamp);
        fields.put("last_timestamp", last_timestamp);
        fields.put("message", message);
        fields.put("reporting_component", reporting_component);
        fields.put("reporting_instance", reporting_instance);
        if (count != null) {
            fields.put("count", count);
        }
        if (series != null) {
            // The constructor always sets series, so this key is written for every event built
            // here, as 0 when the event had no series.
            fields.put("series__last_observed_time", series.last_observed_time);
            if (series.state != null) {
                fields.put("series__last_observed_state", series.state);
            }
            if (series.count != null) {
                fields.put("series__last_observed_count", series.count);
            }
        }
    }
}
