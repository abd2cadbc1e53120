package app.util;

/**
 * Runnable base class whose subclasses put their work in execute. run prints and swallows any
 * exception. Result, finished flag and tag are plain fields that the subclass or caller sets and
 * reads.
 */
public abstract class ResultTask<T> implements Runnable
{
    private boolean finished;
    private T result;
    private Object tag;

    public Object getTag()
    {
        return tag;
    }

    public T getResult()
    {
        return result;
    }

    public boolean isFinished()
    {
        return finished;
    }

    public void setFinished(boolean finished)
    {
        this.finished = finished;
    }

    public void setResult(T result)
    {
        this.result = result;
    }

    public ResultTask(Object tag)
    {
        this.tag = tag;
    }

    public ResultTask()
    {

    }

    public final void run()
    {
        try
        {
            execute();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


    }

    abstract public void execute();
}
