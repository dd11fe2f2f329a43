package com.brisaria.BauliMT.app;

public class Coordinates
{
    private double alpha;
    
    private double beta=0;
    private double gamma=0;
    private double delta=0;
    
    
   
    public void setDelta(double value)
    {
        this.delta=value;
    }
    
    public double getAlpha()
    {
        return this.alpha;
    }
    
    public double getDelta()
    {
        return this.delta;
    }
    
    
    
    private static Coordinates instance;
    
    
    public void setBeta(double value)
    {
     this.beta=value;    
    }
    public double getBeta()
    {
        return this.beta;
    }
    
    public void setAlpha(double alpha)
    {
        this.alpha=alpha;
    }
    
    public double getGamma()
    {
        return this.gamma;
    }
    
    public static Coordinates getInstance()
    {
        if(instance==null)
        {
            instance=new Coordinates();
        }
        
        return instance;
    }
    
    public void setGamma(double gamma)
    {
        this.gamma=gamma;
    }

    // Accepts a value but stores nothing.
    public void ignoreValue(double value)
    {
    }

}
