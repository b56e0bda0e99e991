package org.example.reports;

import org.nornevio.core.annotation.Job;
import org.nornevio.core.annotation.JobEntry;

@Job(serviceName = "Reports")
public class ReportJob {

	/**
	 * The token's parameters are matched to the arguments by name.
	 */
	@JobEntry
	public String run(String name, Integer copies) {
		return copies + " reports for " + name;
	}
}
