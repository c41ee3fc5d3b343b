package se.jaldenex.general;

import java.util.ArrayList;

public class DebugTimer {
    
    private final static String NEW_LINE = "\n";
    private final static String HEAD = "Timer Results";
    /**
     * Shared instance for getDefault. The constructor stays public, so separate timers can still
     * be made.
     */
    private final static DebugTimer TIMER = new DebugTimer();
    private final ArrayList<DebugTimerStruct> timers = new ArrayList<DebugTimerStruct>();
    
    public static DebugTimer getDefault() {
        return TIMER;
    }
    
    public void clear(){
        timers.clear();
    }

    /**
     * Starts the timer
     * @return the position/index/id of the event in the timer
     */
    public int start(){
        return this.start(null);
    }
    /**
     * Starts the timer with a name
     * @param name that you see when debugging
     * @return the position/index/id of the event in the timer
     */
    public int start(String name){
        DebugTimerStruct s = new DebugTimerStruct();
        // The id is the list position, so ids stay valid until clear() and are reused after it.
        int index = timers.size();
        timers.add(s);
        // Null or empty names show the id instead.
        if(name==null || name.equals("")){
            name = Integer.toString(index);
        }
        s.name = name;
        // stop -1 marks a running timer, and diff "-" is printed until it stops.
        s.stop = -1;
        s.diff = "-";
        // Read last so the setup above is not timed.
        s.start = getMillis();
        return index;
    }
    /**
     * Stops the last started timer
     * @return false if it has already stopped 
     */
    public boolean stop(){
        return this.stop(-1);
    }
    
    /** 
     * Stops the timer with id index, id is returned when started
     * @return false if it has already stopped
     */
    public boolean stop(int index){
        // Read first so the lookup below is not timed.
        long millis = getMillis();
        if(index == -1){
            // -1 means the last started timer, even if it has already stopped. On an empty list
            // this gives -1 and returns false.
            index = timers.size()-1;
        }
        if(index<0 || index >= timers.size()){
            return false;
        }
        DebugTimerStruct s = timers.get(index);
        if(s.stop>=0){
            return false;
        }
        s.stop = millis;
        s.diff = format(diff(s.start, s.stop));
        return true;
    }

    /**
     * Stops the last started timer and starts a new
     * @return id of the new
     */
    public int startStop() {
        return this.startStop(-1, null);
    }
    
    /**
     * Stops the timer with id index and starts a new
     * @return id of the new
     */
    public int startStop(int index) {
        return this.startStop(index, null);
    }
    
    /**
     * Stops the last started timer and starts a new with name
     * @return id of the new
     */
    public int startStop(String name) {
        return this.startStop(-1, name);
    }
    
    /**
     * Stops the timer with id index and starts a new with name
     * @return id of the new
     */
    public int startStop(int index, String name) {
        // The stop result is ignored; a new timer starts even if nothing was stopped.
        this.stop(index);
        return this.start(name);
    }

    private static long getMillis(){
        return System.currentTimeMillis();
    }
    
    private static long diff(long from, long to){
        return to - from;
    }

    private static String format(String s, int length){
        while(s.length()<length){
            s = " " + s;
        }
        return s;
    }

    private static String format(long time){
        String timeStr = "";
        // The loop runs once even for 0, giving "0". Lower groups are padded to three digits: 1005
        // gives "005", then "1" + "005" = "1005".
        while(timeStr.equals("") || time != 0){
            String s = Long.toString(time % 1000);
            // Groups below the highest one keep their leading zeros
            if(time >= 1000){
                while(s.length()<3){
                    s = "0" + s;
                }
            }
            if(!timeStr.equals("")){
                s = s + timeStr;
            }
            timeStr = s;
            time = time / 1000;
        }
        return timeStr;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        int nameMaxLength = 0;
        int diffMaxLength = 0;
        for(DebugTimerStruct s : timers){
            nameMaxLength = nameMaxLength > s.name.length() ? nameMaxLength : s.name.length();
            diffMaxLength = diffMaxLength > s.diff.length() ? diffMaxLength : s.diff.length();
        }
        String sTmp;
        sTmp = "";
        // Row width is name + diff + 5, the 5 being ": " and " ms".
        for(int i=0; i<nameMaxLength+diffMaxLength+5; i++){
            sTmp = sTmp + "-";
        }
        sb.append(sTmp);
        sb.append(NEW_LINE);
        int offset = 0;
        if(nameMaxLength+diffMaxLength+5 >= HEAD.length())
            offset = (nameMaxLength+diffMaxLength+5 - HEAD.length());
        // Half the spare width centres the heading. A table narrower than the heading gets no
        // indent.
        for(int i=0; i<offset/2; i++){
            sb.append(" ");
        }
        sb.append(HEAD);
        sb.append(NEW_LINE);
        sb.append(sTmp);
        sb.append(NEW_LINE);
        
        for(DebugTimerStruct s : timers){
            sb.append(format(s.name, nameMaxLength));
            sb.append(": ");
            sb.append(format(s.diff, diffMaxLength));
            sb.append(" ms");
            sb.append(NEW_LINE);
        }
        if(timers.size()==0){
            sb.append("No results");
            sb.append(NEW_LINE);
        }
        sb.append(sTmp);
        sb.append(NEW_LINE);
        
        sb.append(NEW_LINE);
        return sb.toString();
    }
    
    /**
     * Not static, so each struct is bound to its DebugTimer.
     */
    private class DebugTimerStruct {
        public String name;
        public long start;
        public long stop;
        public String diff;
    }
}
