// Stand-in for the platform: a date field.
package kd.bos.entity.property;

public class TimeProp extends DateTimeProp {
}
