/*
 * Builds a service description with one interface and one operation, each child holding a
 * lightweight copy of its parent, and round-trips it through the marshaller in JSON, XML and YML.
 * The checks read the route, the operation's request method and the service name the operation
 * reaches through its parents.
 */
package org.nornevio.marshaller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.inject.Guice;
import org.junit.jupiter.api.Test;
import org.nornevio.core.service.RequestMethod;
import org.nornevio.core.service.ServiceRoute;
import org.nornevio.core.service.meta.InterfaceMeta;
import org.nornevio.core.service.meta.ServiceMeta;
import org.nornevio.core.service.meta.ServiceOpMeta;
import org.nornevio.marshaller.guice.MarshallerModule;

class MarshallerImplTest {

    @Test
    void serviceMetaReadsBackInEachFormat() {
        Marshaller marshaller = Guice.createInjector(new MarshallerModule()).getInstance(Marshaller.class);
        ServiceMeta meta = new ServiceMeta("CacheService");
        meta.setRoute(new ServiceRoute("cache", "http://localhost:8080/cache"));
        InterfaceMeta api = new InterfaceMeta();
        api.setName("Cache");
        api.setQualifiedClassName("org.nornevio.cache.slim.Cache");
        api.setParent(meta.lightweightCopy());
        ServiceOpMeta op = new ServiceOpMeta();
        op.setName("put");
        op.setMethod(RequestMethod.POST);
        op.setParent(api.lightweightCopy());
        api.addOperation(op);
        meta.addInterface(api);

        for (DescriptorType type : new DescriptorType[] {DescriptorType.JSON, DescriptorType.XML, DescriptorType.YML}) {
            ServiceMeta read = marshaller.unmarshall(marshaller.marshall(meta, type), ServiceMeta.class, type);
            assertEquals("http://localhost:8080/cache", read.getRoute().getServiceUrl(), type.value());
            // serviceName on the operation is answered through its parent copies, so getting
            // "CacheService" back shows the parent chain survived the round trip.
            ServiceOpMeta readOp = read.getInterfaces().get(0).getOperations().get(0);
            assertEquals(RequestMethod.POST, readOp.getMethod(), type.value());
            assertEquals("CacheService", readOp.serviceName(), type.value());
        }
    }
}
