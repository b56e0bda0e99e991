/*
 * Checks that the class path analyser finds the methods of the Cache interface that carry the
 * ServiceOp annotation.
 */
package org.nornevio.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.inject.Guice;
import java.lang.reflect.Method;
import java.util.List;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;
import org.nornevio.cache.slim.Cache;
import org.nornevio.core.service.annotation.ServiceOp;

class TypeScannerTest {

    @Test
    void findsTheServiceOpsOfAnInterface() {
        ClassPathAnalyser analyser = Guice.createInjector().getInstance(ClassPathAnalyser.class);
        List<Method> ops = analyser.getAnnotatedMethods(Cache.class, ServiceOp.class);
        TreeSet<String> names = new TreeSet<>();
        ops.forEach(method -> names.add(method.getName()));
        // Seven methods give six distinct names, so one name is declared twice; the TreeSet drops
        // the repeat and sorts the rest for the string compare.
        assertEquals(7, ops.size());
        assertEquals("[cleanUp, getIfPresent, invalidate, invalidateAll, put, putAll]", names.toString());
    }
}
