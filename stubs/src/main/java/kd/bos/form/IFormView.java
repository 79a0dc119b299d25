// Stand-in for the platform: a view, handed in by the platform.
package kd.bos.form;

public interface IFormView {

    FormShowParameter getFormShowParameter();
}
