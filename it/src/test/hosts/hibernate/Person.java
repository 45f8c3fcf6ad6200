/*
 * Hibernate entity with a generated numeric id and a name, mapped by field.
 */
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class Person {
    @Id
    @GeneratedValue
    public Long id;

    public String name;
}
