package org.example.reports;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.nornevio.core.service.annotation.Service;

/**
 * The job service; started in JOB mode, it runs the jobs of its package.
 */
@Service
@Retention(RetentionPolicy.RUNTIME)
public @interface Reports {
}
