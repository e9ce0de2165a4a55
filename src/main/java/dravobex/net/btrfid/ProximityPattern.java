/*
 * Groups time values into sets of four and encodes each set as a bit pattern. updatePattern
 * returns -1 until the fourth value arrives, then getPattern scores the set and empties the buffer
 * for the next four.
 */
package dravobex.net.btrfid;

public class ProximityPattern {
	private int bufferLength = 4;
	private long[] buffer;
	private int index = 0;
	
	public ProximityPattern(){
		buffer = new long[bufferLength];
	}
	
	public int updatePattern(long time){
		int pattern = -1;
		buffer[index] = time;
		index++;
		if(index >= buffer.length){
			pattern = getPattern(); 
		}
		return pattern;
	}
	
	private int getPattern(){
		String resCode = "";
		long mean = 0;
		int i;
		for(i = 0; i < buffer.length; i++){
			mean = mean + buffer[i];
		}
		mean = mean/buffer.length;
		long standarddeviation = 0;
		for(i = 0; i < buffer.length; i++)
			standarddeviation = standarddeviation + 
				((buffer[i] - mean) * (buffer[i] - mean));
		standarddeviation = (long)Math.sqrt(standarddeviation/buffer.length);
		long minValue = getMinValue(buffer);
		long maxValue = getMaxValue(buffer);
		long median = maxValue - ((maxValue - minValue)/2);
		// A spread that is small relative to the smallest value counts as even and gives code 0.
		// Otherwise each value above the midpoint of min and max becomes a 1 bit, with the first
		// value most significant. Example {100,300,100,300}: mean 200, deviation 100, which is not
		// below 50; midpoint 200, bits 0101 = 5.
		if(standarddeviation < minValue/2)
			resCode = "00000";
		else {
			for(i = 0; i < buffer.length; i++){
				if (buffer[i] <= median)
					resCode += "0";
				else 
					resCode += "1";
			}
		}
		clearBuffer();
		int patternCode = Integer.parseInt(resCode, 2);
		return patternCode;
	}

	public void clearBuffer(){
		for(int i = 0; i < buffer.length; i++){
			buffer[i] = 0;
		}
		index = 0;
	}

	private long getMinValue(long[] array){
        long minValue = array[0];  
        for(int i=1; i < array.length; i++){
            if(array[i] < minValue){ 
            	minValue = array[i]; 
            }
        }
        return minValue;
	}

	private long getMaxValue(long[] array){
		long maxValue = array[0];
		for(int i = 1; i < array.length; i++) {
			if(array[i] > maxValue)
				maxValue = array[i];
		}
		return maxValue;
	}
}
