/*
 * Holds one shared location fix: latitude, longitude, accuracy and a timestamp, all stored as
 * doubles behind plain getters and setters. getInstance creates the instance on first use and
 * returns that same object afterwards, so every caller reads and writes the same fields. The three
 * coordinate fields start at zero until they are set.
 */
package com.brisaria.BauliMT.app;

public class Coordinates
{
    private double timeMillis;
    
    private double latitude=0;
    private double longitude=0;
    private double accuracy=0;
    
    
   
    public void setAccuracy(double value)
    {
        this.accuracy=value;
    }
    
    public double getTimeMillis()
    {
        return this.timeMillis;
    }
    
    public double getAccuracy()
    {
        return this.accuracy;
    }
    
    
    
    private static Coordinates instance;
    
    
    public void setLatitude(double value)
    {
     this.latitude=value;    
    }
    public double getLatitude()
    {
        return this.latitude;
    }
    
    public void setTimeMillis(double timeMillis)
    {
        this.timeMillis=timeMillis;
    }
    
    public double getLongitude()
    {
        return this.longitude;
    }
    
    public static Coordinates getInstance()
    {
        if(instance==null)
        {
            instance=new Coordinates();
        }
        
        return instance;
    }
    
    public void setLongitude(double longitude)
    {
        this.longitude=longitude;
    }

    // Accepts a value but stores nothing.
    public void ignoreValue(double value)
    {
    }

}
