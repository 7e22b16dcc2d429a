/* Stand-in for the device platform's detection event: what the device reports of a job (fields a kind of job
   does not have stay null or 0). */
package jp.co.velralio.dsdk.auth.external;

public abstract class DetectionEvent
{
  String _userId;
  int _count;
  int _paperSize;
  ColorModeName _colorMode;
  DuplexModeName _duplexMode;
  LineTypeName _lineType;

  public String getUserId()
  {
    return _userId;
  }

  public int getCount()
  {
    return _count;
  }

  public int getPaperSize()
  {
    return _paperSize;
  }

  public ColorModeName getColorMode()
  {
    return _colorMode;
  }

  public DuplexModeName getDuplexMode()
  {
    return _duplexMode;
  }

  public LineTypeName getLineType()
  {
    return _lineType;
  }

  public String toString()
  {
    return getClass().getName() + "[user " + _userId + ", count " + _count + ", paper " + _paperSize + ", "
      + _colorMode + ", " + _duplexMode + ", " + _lineType + "]";
  }
}
