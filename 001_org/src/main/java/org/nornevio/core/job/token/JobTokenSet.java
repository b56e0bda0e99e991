/*
 * A set of job tokens compared by identity, since JobToken defines no equals.
 */
package org.nornevio.core.job.token;

import java.util.HashSet;

@SuppressWarnings("serial")
public class JobTokenSet extends HashSet<JobToken> {

}
