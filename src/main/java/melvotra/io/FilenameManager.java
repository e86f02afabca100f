package melvotra.io;

public class FilenameManager 
{
}
