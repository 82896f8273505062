/*
 * Benchmark operations keyed by a uuid string: create, read, update and delete each take a
 * repetition count, while query takes only the uuid.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IComponentMicroBenchmarkService {
	public void createBenchmark(String uuid, int reps) throws TeamRepositoryException;
	public void readBenchmark(String uuid, int reps) throws TeamRepositoryException;
	public void updateBenchmark(String uuid, int reps) throws TeamRepositoryException;
	public void deleteBenchmark(String uuid, int reps) throws TeamRepositoryException;
	public void queryBenchmark(String uuid) throws TeamRepositoryException;
}
