package pl.pelritec.swing;

/**
 * Postep dlugotrwalego zadania pokazywany uzytkownikowi (np. {@link MultiInfoProgressDialog}).
 */
public interface TaskProgress
{
}
