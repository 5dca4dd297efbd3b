/*
 * Shared millisecond stopwatch: end replaces the start time with the elapsed time, so getDuration
 * is meaningful only after start then end.
 */
package analysis.aspectj.util;

public class Timer {
	private long start;
	private static Timer timer= new Timer();
	public static Timer v(){
		return timer;
	}
	
	private Timer(){}
	
	public void start(){
		start=System.currentTimeMillis();
	}
	public void end(){
		start=System.currentTimeMillis()-start;
	}
	
	public long getDuration(){return start;}
}
