/*
 * Plain data holder: a title, task and submission ids, two coin counts and a flag.
 */
package torvito.backend.model;

public class GigsCreatedResponse {
    public String title;
    public int task_id;
    public int coin;
    public int current_coin;
    public String submitted_id;
    public boolean automated;
}
